/*
 * An ordered list of Tuple pairs backed by an ArrayList, with chainable add methods and linear
 * lookup by left value. addTuple, addTupleAll, get, getTuples and the iterator share the tuple
 * objects rather than copying them, so setLeft or setRight through any of them changes the pair
 * held here.
 */
package com.drametia.support.tuple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * 有序的二元组列表，可按左值查找。
 *
 * @param <A> 左值类型
 * @param <B> 右值类型
 */
public class Tuples<A, B> implements Iterable<Tuple<A, B>>, Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Tuple<A, B>> tuples = new ArrayList<Tuple<A, B>>();

	public Tuples() {
	}

	/**
	 * 创建空的二元组列表。
	 */
	public static <A, B> Tuples<A, B> create() {
		return new Tuples<A, B>();
	}

	/**
	 * 在末尾加入一对值。
	 * @return 本列表，可连写
	 */
	public Tuples<A, B> add(A left, B right) {
		tuples.add(new Tuple<A, B>(left, right));
		return this;
	}

	/**
	 * 在指定位置插入一对值。
	 * @return 本列表，可连写
	 */
	public Tuples<A, B> add(int index, A left, B right) {
		// index must be between 0 and size, or ArrayList throws IndexOutOfBoundsException.
		tuples.add(index, new Tuple<A, B>(left, right));
		return this;
	}

	/**
	 * 在末尾加入一对值。
	 * @return 本列表，可连写
	 */
	public Tuples<A, B> addTuple(A left, B right) {
		return add(left, right);
	}

	/**
	 * 在末尾加入二元组本身（不复制）。
	 * @return 本列表，可连写
	 */
	public Tuples<A, B> addTuple(Tuple<A, B> tuple) {
		tuples.add(tuple);
		return this;
	}

	/**
	 * 加入另一列表的全部二元组。
	 */
	public void addTupleAll(Tuples<A, B> other) {
		if (other != null) {
			// Both lists then hold the same tuple objects.
			tuples.addAll(other.tuples);
		}
	}

	public Tuple<A, B> get(int index) {
		return tuples.get(index);
	}

	/**
	 * 移除指定位置的二元组。
	 * @return 被移除的二元组
	 */
	public Tuple<A, B> remove(int index) {
		return tuples.remove(index);
	}

	/**
	 * 移除二元组。
	 * @return 是否移除
	 */
	public boolean removeTuple(Tuple<A, B> tuple) {
		// Removes the first tuple that is equal by value, which need not be the same instance.
		return tuples.remove(tuple);
	}

	/**
	 * 第一个左值等于 left 的二元组，没有时为 null。
	 */
	public Tuple<A, B> findFirstByLeft(A left) {
		int index = findFirstIndexByLeft(left);
		return index < 0 ? null : tuples.get(index);
	}

	/**
	 * 第一个左值等于 left 的二元组的位置，没有时为 -1。
	 */
	public int findFirstIndexByLeft(A left) {
		for (int i = 0; i < tuples.size(); i++) {
			// Objects.equals lets a null left find a tuple whose left is null, and the search is
			// linear, so the first match in list order wins.
			if (Objects.equals(tuples.get(i).left(), left)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 全部左值，按顺序。
	 */
	public List<A> lefts() {
		List<A> result = new ArrayList<A>(tuples.size());
		for (Tuple<A, B> tuple : tuples) {
			result.add(tuple.left());
		}
		return result;
	}

	/**
	 * 全部右值，按顺序。
	 */
	public List<B> rights() {
		List<B> result = new ArrayList<B>(tuples.size());
		for (Tuple<A, B> tuple : tuples) {
			result.add(tuple.right());
		}
		return result;
	}

	/**
	 * 内部的二元组列表（不是副本）。
	 */
	public List<Tuple<A, B>> getTuples() {
		// Changes made through this list, or through the iterator's remove, change this Tuples
		// directly.
		return tuples;
	}

	public int size() {
		return tuples.size();
	}

	public boolean isEmpty() {
		return tuples.isEmpty();
	}

	public void clear() {
		tuples.clear();
	}

	@Override
	public Iterator<Tuple<A, B>> iterator() {
		return tuples.iterator();
	}

	@Override
	public String toString() {
		return tuples.toString();
	}
}
