/*
 * A quantity expression that refers to another item by ID path; the path is read-only here.
 */
package com.drametia.atom.cost.business.qty;

/**
 * 引用其它项(清单项目)工程量的表达式，以被引用项的 ID 路径识别
 */
public class CostItemRefQtyExpression extends QtyExpression {

	/**
	 * 被引用项的 ID 路径
	 */
	private String idPath;

	public String getIdPath() {
		return idPath;
	}
}
