/*
 * Mutable record for one quota row: code, name, unit and raw quantity text.
 */
package com.drametia.atom.shell.xls.special;

/**
 * 分项表中读到的一条定额行：编号、名称、单位与工程量（原文）。
 */
public class QuotaReader {
	private String code;
	private String name;
	private String calcUnit;
	/**
	 * Starts as "" and setQty maps null to "", so the quantity is never null.
	 */
	private String qty = "";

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
		this.qty = qty == null ? "" : qty;
	}
}
