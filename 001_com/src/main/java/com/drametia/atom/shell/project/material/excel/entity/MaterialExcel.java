/*
 * Holds one row read from a price spreadsheet, with every price column the import may apply and
 * the project materials matched to it. MaterialExcelProvider shows those matches as child rows.
 * The numeric columns default to 0.0 when never set, so a price of 0 cannot be told apart from a
 * missing value here.
 */
package com.drametia.atom.shell.project.material.excel.entity;

import java.util.List;

/**
 * 导入价格表格（Excel）的一行：表格中的名称、规格、单位与价格，及按名称规格匹配到的工程材料（子行）。
 */
public class MaterialExcel {

	/** 序号（行首显示） */
	private int sno;

	/**
	 * New rows start unchecked until the user picks them.
	 */
	private boolean checked = false;

	private String name;

	private String spec;

	private String unit;

	/** 表格中的单价 */
	private double price;

	/** 表格中的市场价 */
	private double marketPrice;

	/** 基准单价 */
	private double standardPrice;

	/** 风险系数，保留表格原文（如“±5%”），应用时再解析 */
	private String fxCoef;

	/** 控制价 */
	private double fjCtrlPrice;

	/** 匹配到的工程材料；null 表示未匹配 */
	private List<MaterialExtend> materialList;

	public int getSno() {
		return sno;
	}

	public void setSno(int sno) {
		this.sno = sno;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	public double getStandardPrice() {
		return standardPrice;
	}

	public void setStandardPrice(double standardPrice) {
		this.standardPrice = standardPrice;
	}

	public String getFxCoef() {
		return fxCoef;
	}

	public void setFxCoef(String fxCoef) {
		this.fxCoef = fxCoef;
	}

	public double getFjCtrlPrice() {
		return fjCtrlPrice;
	}

	public void setFjCtrlPrice(double fjCtrlPrice) {
		this.fjCtrlPrice = fjCtrlPrice;
	}

	/**
	 * Null means no match, but MaterialExcelProvider also shows no children for an empty list, so
	 * the tree displays both cases the same way.
	 */
	public List<MaterialExtend> getMaterialList() {
		return materialList;
	}

	public void setMaterialList(List<MaterialExtend> materialList) {
		this.materialList = materialList;
	}
}
