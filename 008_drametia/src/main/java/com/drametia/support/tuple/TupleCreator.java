package com.drametia.support.tuple;

public class TupleCreator<A, B> {

}
