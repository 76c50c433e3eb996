/*
 * A material price-difference category with code, name and comparison price, where the code has no
 * setter. clone is covariant and shallow, and because the fields are two Strings and a double, the
 * copy shares no mutable state.
 */
package com.drametia.atom.cost.business.project.policy;

/**
 * 材料价差分类：分类代码、名称和比较单价
 */
public class MatePriceDiffCate implements Cloneable {

	/**
	 * 分类代码
	 */
	private String code;

	/**
	 * 分类名称
	 */
	private String name;

	/**
	 * 比较单价
	 */
	private double price;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	@Override
	public MatePriceDiffCate clone() throws CloneNotSupportedException {
		return (MatePriceDiffCate) super.clone();
	}
}
