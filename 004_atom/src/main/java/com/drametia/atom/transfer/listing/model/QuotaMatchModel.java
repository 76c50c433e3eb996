/*
 * Holds an automatic quota-match rule: library, quota number and keyword text, plus a split
 * keyword array cached for local matching.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 定额自动匹配信息：定额库、定额编号与匹配关键字
 */
public class QuotaMatchModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String spec; // 定额库
	private String code; // 定额编号
	private String key; // 匹配关键字，多个以空格分隔
	/**
	 * Transient, so it is dropped on serialization and is null after deserialization until setKeys
	 * fills it again.
	 */
	private transient String[] keys; // 由 key 拆分的关键字，只在本地使用

	public QuotaMatchModel(String spec, String code, String key) {
		this.spec = spec;
		this.code = code;
		this.key = key;
	}

	public String getSpec() {
		return spec;
	}

	public String getCode() {
		return code;
	}

	public String getKey() {
		return key;
	}

	public String[] getKeys() {
		return keys;
	}

	public void setKeys(String[] keys) {
		this.keys = keys;
	}
}
