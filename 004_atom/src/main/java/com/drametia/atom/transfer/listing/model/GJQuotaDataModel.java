/*
 * Describes one quota that makes up a component material, with number, name, quantity expression
 * and unit; the calc flag is the only mutable field.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 构件（半成品）材料的组成定额信息
 */
public class GJQuotaDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;
	private String name;
	private String qty; // 工程量表达式
	private String unit;
	/**
	 * A primitive boolean, so it reads false until setCalc changes it.
	 */
	private boolean calc; // 是否参与计算，否则按询价计

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getQty() {
		return qty;
	}

	public String getUnit() {
		return unit;
	}

	public boolean isCalc() {
		return calc;
	}

	public void setCalc(boolean calc) {
		this.calc = calc;
	}
}
