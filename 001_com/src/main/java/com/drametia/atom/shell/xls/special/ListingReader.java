/*
 * Mutable record for one listing row read from the item table, with its level and owned quota
 * rows. Quantity is kept as raw text and never null.
 */
package com.drametia.atom.shell.xls.special;

import java.util.ArrayList;
import java.util.List;

/**
 * 分项表中读到的一条清单行（序号、编号、名称、单位、工程量）及其下的定额行。
 */
public class ListingReader {
	private String xh;
	private String code;
	private String name;
	private String calcUnit;
	/**
	 * Starts as "" so getQty never returns null even before setQty is called.
	 */
	private String qty = "";
	/** 层级：直接在分部下为0，在章节下为章节层级加1 */
	private int level;
	/**
	 * The live list is returned by getQuotas, so callers can change it directly.
	 */
	private List<QuotaReader> quotas = new ArrayList<QuotaReader>();

	public void addItem(QuotaReader quota) {
		quotas.add(quota);
	}
	public List<QuotaReader> getQuotas() {
		return quotas;
	}
	public String getXh() {
		return xh;
	}
	public void setXh(String xh) {
		this.xh = xh;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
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
	/**
	 * 工程量原文，未填为""
	 */
	public String getQty() {
		return qty;
	}
	public void setQty(String qty) {
		// A null quantity is stored as "", keeping the never-null rule.
		this.qty = qty == null ? "" : qty;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
}
