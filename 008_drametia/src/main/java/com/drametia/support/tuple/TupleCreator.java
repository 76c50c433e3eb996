/*
 * Holds a pair that is not yet in a Tuples, together with the Tuples it is meant for; nothing here
 * adds it, so the holder must do that.
 */
package com.drametia.support.tuple;

/**
 * 新建二元组的占位：一个尚未加入列表的二元组和它将要加入的列表（如表格末尾的空行）。
 *
 * @param <A> 左值类型
 * @param <B> 右值类型
 */
public class TupleCreator<A, B> {

	private final Tuples<A, B> owner;

	private final Tuple<A, B> element;

	public TupleCreator(Tuples<A, B> owner, Tuple<A, B> element) {
		this.owner = owner;
		this.element = element;
	}

	/**
	 * 二元组将要加入的列表。
	 */
	public Tuples<A, B> getOwner() {
		return owner;
	}

	/**
	 * 待加入的二元组。
	 */
	public Tuple<A, B> getElement() {
		return element;
	}
}
