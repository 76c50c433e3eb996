/*
 * Lists the policy scheme items and names the default one and the JYJS one. Both names are plain
 * strings, so finding the matching item in the item list is left to the caller.
 */
package com.drametia.atom.cost.extend.policy;

import java.util.List;

/**
 * 政策文件方案（政策文件/PolicyScheme.xml）
 */
public class PolicyScheme {

	/** 名称 */
	private String name;

	/** 默认方案名 */
	private String defaultScheme;

	/** JYJS方案名 */
	private String jyjsScheme;

	/** 方案列表 */
	private List<SchemeItem> itemList;

	public String getDefaultScheme() {
		return defaultScheme;
	}

	public String getJyjsScheme() {
		return jyjsScheme;
	}

	public List<SchemeItem> getItemList() {
		return itemList;
	}
}
