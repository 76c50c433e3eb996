/*
 * A mutable pair of a left and a right value, whose equality and hash code follow both values.
 */
package com.drametia.support.tuple;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二元组：一对值，左值和右值。
 *
 * @param <A> 左值类型
 * @param <B> 右值类型
 */
public class Tuple<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private A left;

	private B right;

	public Tuple(A left, B right) {
		this.left = left;
		this.right = right;
	}

	/**
	 * 创建二元组。
	 */
	public static <A, B> Tuple<A, B> of(A left, B right) {
		return new Tuple<A, B>(left, right);
	}

	public A left() {
		return left;
	}

	public B right() {
		return right;
	}

	public void setLeft(A left) {
		this.left = left;
	}

	public void setRight(B right) {
		this.right = right;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Tuple)) {
			return false;
		}
		Tuple<?, ?> other = (Tuple<?, ?>) obj;
		// Equality works between any two Tuple instances, null parts included, without checking
		// type parameters.
		return Objects.equals(left, other.left) && Objects.equals(right, other.right);
	}

	@Override
	public int hashCode() {
		// The hash follows the current values, so a tuple changed through setLeft or setRight
		// while it is in a hash set or used as a map key can no longer be found there.
		return Objects.hash(left, right);
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
