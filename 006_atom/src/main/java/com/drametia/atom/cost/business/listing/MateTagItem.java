/*
 * Describes one material tag, with the rules that decide whether a material carries it and the
 * totals computed for it. match passes only when all four filters agree: type prefix in ranges,
 * RCJ type in rcjTypes, the name containing an include word, and the name containing no exclude
 * word. A null or empty filter list passes. qty, sqTotal and shTotal are filled by MateTagUtil on
 * cloned items.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 材料标签项
 */
public class MateTagItem implements Cloneable{
	private String name;
	private String unit;
	private List<String> ranges = new ArrayList<>();
	private List<String> rcjTypes;
	private List<String> include;
	private List<String> exclude;
	/**
	 * These are transient, so Java serialization skips the per-calculation totals.
	 */
	private transient double qty;
	private transient double sqTotal;
	private transient double shTotal;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public List<String> getRanges() {
		return ranges;
	}
	
	/**
	 * Copies each non-null list so the clone's filters can change without touching the configured
	 * item.
	 */
	public MateTagItem clone() throws CloneNotSupportedException{
		MateTagItem item = (MateTagItem) super.clone();
		if (ranges != null) {
			item.ranges = new ArrayList<>();
			item.ranges.addAll(ranges);
		}
		if (rcjTypes != null) {
			item.rcjTypes = new ArrayList<>();
			item.rcjTypes.addAll(rcjTypes);
		}
		if (include != null) {
			item.include = new ArrayList<>();
			item.include.addAll(include);
		}
		if (exclude != null) {
			item.exclude = new ArrayList<>();
			item.exclude.addAll(exclude);
		}
		return item;
	}
	
	public boolean match(String name, String type, String rcjType) {
		if (inRange(type) && matchRcjType(rcjType) && nameInclude(name) && nameExclude(name)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Passes for an empty include list or an empty name; otherwise a single substring hit is
	 * enough, e.g. include pipe matches steel pipe.
	 */
	private boolean nameInclude(String name) {
		if (CollectionUtil.isEmpty(include) || StringUtil.isStringEmptyOrNull(name)) {
			return true;
		}
		for (String inc : include) {
			if (name.contains(inc)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any exclude substring found in the name rejects it; an empty name is never rejected.
	 */
	private boolean nameExclude(String name) {
		if (CollectionUtil.isEmpty(exclude) || StringUtil.isStringEmptyOrNull(name)) {
			return true;
		}
		for (String inc : exclude) {
			if (name.contains(inc)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Unlike the name checks, an empty type fails once ranges are set; each range is compared as a
	 * prefix.
	 */
	private boolean inRange(String type) {
		if (CollectionUtil.isEmpty(ranges)) {
			return true;
		}
		if (StringUtil.isStringEmptyOrNull(type)) {
			return false;
		}
		for (String range : ranges) {
			if (type.startsWith(range)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses exact list membership, so a null rcjType passes only when the list is empty or contains
	 * null.
	 */
	private boolean matchRcjType(String rcjType) {
		if (CollectionUtil.isEmpty(rcjTypes)) {
			return true;
		}
		return rcjTypes.contains(rcjType);
	}
	
	public double getQty() {
		return qty;
	}
	
	public void setQty(double qty) {
		this.qty = qty;
	}
	
	public double getSqTotal() {
		return sqTotal;
	}
	
	public void setSqTotal(double sqTotal) {
		this.sqTotal = sqTotal;
	}
	
	public double getShTotal() {
		return shTotal;
	}
	
	public void setShTotal(double shTotal) {
		this.shTotal = shTotal;
	}
	
	
}
