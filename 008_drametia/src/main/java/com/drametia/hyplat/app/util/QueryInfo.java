/*
 * Holds one immutable query condition; the package-private constructor limits creation to classes
 * in this package, such as QueryInfoBuilder.
 */
package com.drametia.hyplat.app.util;

/**
 * 一个查询条件：属性、运算符与值，以及与前一条件的连接方式（and/or）。
 */
public class QueryInfo {

	private final String propertyName;

	private final String operation;

	private final String propertyValue;

	private final String relation;

	/**
	 * @param propertyName 属性名
	 * @param operation 运算符，如 "="、"!="、"like"
	 * @param propertyValue 值；"like" 的值带通配符 %
	 * @param relation 与前一条件的连接方式，"and" 或 "or"
	 */
	QueryInfo(String propertyName, String operation, String propertyValue, String relation) {
		this.propertyName = propertyName;
		this.operation = operation;
		this.propertyValue = propertyValue;
		this.relation = relation;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getOperation() {
		return operation;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	@Override
	public String toString() {
		// Example: "and name like %abc%"; relation has no getter, so this string is its only
		// reader here.
		return relation + " " + propertyName + " " + operation + " " + propertyValue;
	}
}
