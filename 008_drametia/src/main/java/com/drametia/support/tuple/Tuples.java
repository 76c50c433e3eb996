package com.drametia.support.tuple;

public class Tuples<A, B> {

}
