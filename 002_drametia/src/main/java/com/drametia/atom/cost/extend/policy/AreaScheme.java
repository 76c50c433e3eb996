/*
 * Wraps the per-area scheme items of an area policy scheme; the item list has no initializer, so
 * it is null until filled.
 */
package com.drametia.atom.cost.extend.policy;

import java.util.List;

/**
 * 地区政策方案（政策文件/AreaScheme.xml）
 */
public class AreaScheme {

	/** 名称 */
	private String name;

	/** 各地区的方案 */
	private List<SchemeItem> items;

	public List<SchemeItem> getItems() {
		return items;
	}
}
