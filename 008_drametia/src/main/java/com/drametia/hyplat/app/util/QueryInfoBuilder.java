/*
 * Collects query conditions in insertion order. Before each QueryInfo is stored, operation names
 * are turned into operators and values get wildcards where needed.
 */
package com.drametia.hyplat.app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件的构建器。
 * <p>
 * 运算可写成名称：contains（包含，值写为 "%值%"，运算符 like）、startsWith（"值%"）、endsWith（"%值"）、
 * equals（=）、notEquals（!=）；其他运算符原样使用。
 */
public class QueryInfoBuilder {

	/** 默认的条件连接方式 */
	public static final String AND = "and";

	private final List<QueryInfo> queryInfos = new ArrayList<QueryInfo>();

	public QueryInfoBuilder() {
	}

	/**
	 * 加入一个以 and 连接的条件。
	 */
	public QueryInfoBuilder addQueryInfo(String propertyName, String operation, String value) {
		return addQueryInfo(propertyName, operation, value, AND);
	}

	/**
	 * 加入一个条件。
	 * @param relation 与前一条件的连接方式，"and" 或 "or"
	 */
	public QueryInfoBuilder addQueryInfo(String propertyName, String operation, String value, String relation) {
		// A null operation means "="; the operation is trimmed but the value is not. A null value
		// becomes an empty string, so contains with null gives "%%".
		String op = operation == null ? "=" : operation.trim();
		String v = value == null ? "" : value;
		// Names match ignoring case; for example, contains with "abc" gives like "%abc%", while an
		// unlisted operator such as ">" passes through trimmed.
		if ("contains".equalsIgnoreCase(op)) {
			op = "like";
			v = "%" + v + "%";
		} else if ("startsWith".equalsIgnoreCase(op)) {
			op = "like";
			v = v + "%";
		} else if ("endsWith".equalsIgnoreCase(op)) {
			op = "like";
			v = "%" + v;
		} else if ("equals".equalsIgnoreCase(op)) {
			op = "=";
		} else if ("notEquals".equalsIgnoreCase(op)) {
			op = "!=";
		}
		// A null relation falls back to "and".
		queryInfos.add(new QueryInfo(propertyName, op, v, relation == null ? AND : relation));
		return this;
	}

	/**
	 * 已加入的条件，按加入顺序。
	 */
	public QueryInfo[] toArray() {
		// A new array is returned each time, so changing it leaves the builder unchanged.
		return queryInfos.toArray(new QueryInfo[0]);
	}
}
