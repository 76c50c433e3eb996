/*
 * Mutable record for one section row with its level and its listing rows. Quantity text is kept
 * non-null, and the listing list is returned live.
 */
package com.drametia.atom.shell.xls.special;

import java.util.ArrayList;
import java.util.List;

/**
 * 分项表中读到的一个章节行及其下的清单行。层级为章节编号中“.”分隔的段数。
 */
public class SectionReader {
	private String name;
	private String calcUnit;
	/**
	 * Starts as "" so getQty never returns null.
	 */
	private String qty = "";
	private int level;
	private List<ListingReader> listings = new ArrayList<ListingReader>();

	public void addItem(ListingReader listing) {
		listings.add(listing);
	}
	public List<ListingReader> getListings() {
		return listings;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCalcUnit() {
		return calcUnit;
	}
	public void setCalcUnit(String calcUnit) {
		this.calcUnit = calcUnit;
	}
	public String getQty() {
		return qty;
	}
	public void setQty(String qty) {
		// Null is stored as "".
		this.qty = qty == null ? "" : qty;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
}
