/*
 * Holds three values of independent types, read through first(), middle() and last(). They are set
 * only by the constructor or of, and any of them may be null.
 */
package com.drametia.atom.core.util;

public class Triple<A, B, C> {
	private A first;
	private B middle;
	private C last;

	public A first() {
		return first;
	}

	public B middle() {
		return middle;
	}

	public C last() {
		return last;
	}
	
	public Triple(A a, B b, C c) {
		this.first = a;
		this.middle = b;
		this.last = c;
	}
	
	public static <A, B, C> Triple<A, B, C> of(A first, B middle, C last) {
		return new Triple<A, B, C>(first, middle, last);
	}
}
