package com.drametia.support.tuple;

public class Tuple<A, B> {

}
