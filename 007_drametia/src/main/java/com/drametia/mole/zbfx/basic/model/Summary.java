/*
 * A node of the indicator rule tree: a name, code prefixes, a cs flag and child rules. The two
 * lists are created once and handed out live by their getters, so SummaryManager fills them
 * directly. getSumByName searches the subtree. match and matchCode test a listing against this
 * node alone, never its children.
 */
package com.drametia.mole.zbfx.basic.model;

import com.drametia.atom.cost.business.listing.Listing;

import java.util.ArrayList;
import java.util.List;

/**
 * 指标汇总规则：一个指标（如“基坑支护”、“土石方”）及其下级指标。清单编码以规则的任一编码前缀开头，
 * 或清单的指标计算类别等于指标名称时，清单计入该指标。
 */
public class Summary {

	/** 指标名称 */
	private String name;

	/** 清单编码前缀 */
	private final List<String> codes = new ArrayList<String>();

	/** 是否只统计措施项目中的清单 */
	private boolean cs;

	/** 下级指标 */
	private final List<Summary> items = new ArrayList<Summary>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getCodes() {
		return codes;
	}

	public boolean isCs() {
		return cs;
	}

	public void setCs(boolean cs) {
		this.cs = cs;
	}

	public List<Summary> getItems() {
		return items;
	}

	/**
	 * 在本指标及其下级中按名称查找指标
	 * 
	 * @return 找不到时为 null
	 */
	public Summary getSumByName(String sumName) {
		if (sumName == null) {
			return null;
		}
		// Depth-first, this node before its children, so with duplicate names the first one found
		// wins.
		if (sumName.equals(name)) {
			return this;
		}
		for (Summary item : items) {
			Summary found = item.getSumByName(sumName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * 清单是否计入本指标：指标计算类别等于指标名称，或编码以任一编码前缀开头
	 */
	public boolean match(Listing listing) {
		// A category equal to the name wins before any prefix test. This method does not look at
		// the cs flag.
		if (name != null && name.equals(listing.getZbjslb())) {
			return true;
		}
		return matchCode(listing.getCode());
	}

	/**
	 * 编码是否以任一编码前缀开头
	 */
	public boolean matchCode(String code) {
		if (code == null) {
			return false;
		}
		for (String prefix : codes) {
			// Empty prefixes are skipped because "" would match every code. Example: prefix "0101"
			// matches code "010101001".
			if (!prefix.isEmpty() && code.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
