/*
 * Holds one parsed CSV price row and the project materials matched to it, which
 * MaterialCsvProvider shows as its child rows. Rows start unchecked, and a row without matches has
 * no expander.
 */
package com.drametia.atom.shell.project.material.excel.entity;

import java.util.List;

/**
 * 导入价格 CSV 文件的一行（税前材料）：名称、规格、月平均单价，及按名称规格匹配到的工程材料（子行）。
 */
public class MaterialCsv {

	/** 序号（行首显示） */
	private int sno;

	private boolean checked = false;

	private String name;

	private String spec;

	/** 税前月平均单价 */
	private double price;

	/** 匹配到的工程材料 */
	private List<MaterialCsvExtend> materialList;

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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * May return null; MaterialCsvProvider treats a null list and an empty one the same way, as no
	 * children.
	 */
	public List<MaterialCsvExtend> getMaterialList() {
		return materialList;
	}

	public void setMaterialList(List<MaterialCsvExtend> materialList) {
		this.materialList = materialList;
	}
}
