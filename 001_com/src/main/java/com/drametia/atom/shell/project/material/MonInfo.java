/*
 * Holds one candidate information price for a material. The constructor fixes the name and value
 * and sets the initial checked state. Source and the two tax prices are set afterwards and stay
 * null or 0.0 until then. Nothing in this class enforces the one-checked rule: whoever sets one
 * candidate checked must uncheck the others.
 */
package com.drametia.atom.shell.project.material;

/**
 * 修正信息价时材料可选的一条信息价：信息价文件代码、提供的价格（按税前或税后取）、来源及税前、税后价。
 * 同一材料的多条中至多勾选一条，勾选的一条写回材料。
 */
public class MonInfo {

	/**
	 * setChecked changes only this candidate, never the other candidates of the same material.
	 */
	private boolean checked;

	/** 信息价文件代码 */
	private String name;

	/** 提供修正的价格 */
	private double value;

	/** 价格来源 */
	private String source;

	/** 税后价 */
	private double afterTaxPrice;

	/** 税前价 */
	private double beforeTaxPrice;

	public MonInfo(boolean checked, String name, double value) {
		this.checked = checked;
		this.name = name;
		this.value = value;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public double getValue() {
		return value;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public double getAfterTaxPrice() {
		return afterTaxPrice;
	}

	public void setAfterTaxPrice(double afterTaxPrice) {
		this.afterTaxPrice = afterTaxPrice;
	}

	public double getBeforeTaxPrice() {
		return beforeTaxPrice;
	}

	public void setBeforeTaxPrice(double beforeTaxPrice) {
		this.beforeTaxPrice = beforeTaxPrice;
	}
}
