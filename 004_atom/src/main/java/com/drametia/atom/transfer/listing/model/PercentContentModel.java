/*
 * Holds one content entry whose unit is a percentage: display code, material codes, name, unit,
 * consumable type and a numeric quantity. Every field can be set, but only the quantity can be
 * read back through this class.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 按百分比计量（单位为“%”）的含量信息
 */
public class PercentContentModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String contentCode; // 含量显示编码
	private String materialCode;
	private String mateMaterialCode;
	private String name;
	private String unit;
	private String rcjtCode; // 耗材类型
	/**
	 * Numeric, unlike the text quantities of the other content models; it reads 0.0 until setQty
	 * is called.
	 */
	private double qty;

	public void setContentCode(String contentCode) {
		this.contentCode = contentCode;
	}

	public void setMaterialCode(String materialCode) {
		this.materialCode = materialCode;
	}

	public void setMateMaterialCode(String mateMaterialCode) {
		this.mateMaterialCode = mateMaterialCode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setRcjtCode(String rcjtCode) {
		this.rcjtCode = rcjtCode;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}
}
