/*
 * Wraps one Material as a checkable child entry under a MaterialExcel row.
 * SelectProjectMaterialDialogCellEditor creates these with checked set to true, and
 * ExcelProjectMaterialViewerFilter reads getMaterial to learn which materials are already taken.
 */
package com.drametia.atom.shell.project.material.excel.entity;

import com.drametia.atom.cost.business.listing.Material;

public class MaterialExtend {

	/**
	 * Transient, so this back-reference to the owning row is left out of Java serialization.
	 */
	private transient MaterialExcel parent;
	
	private boolean checked=false;
	
	private Material material;
	
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public MaterialExcel getParent() {
		return parent;
	}

	public void setParent(MaterialExcel parent) {
		this.parent = parent;
	}

	/**
	 * Read getters delegate to the wrapped material and throw NullPointerException if setMaterial
	 * was never called.
	 */
	public String getCode() {
		return this.material.getDispCode();
	}
	public double getBTMarketPrice() {
		return this.material.getbTMarketPrice();
	}
	
	public double getATMarketPrice() {
		return this.material.getaTMarketPrice();
	}

	public double getMarketPrice() {
		return this.material.getMarketPrice();
	}

	/**
	 * Passes 0L through to Material.getAllQty unchanged.
	 */
	public double getAllQty() {
		return this.material.getAllQty(0L);
	}

	public double getFxCoef() {
		return this.material.getFxCoef();
	}

	public double getStandardPrice() {
		return this.material.getStandardPrice();
	}

	/**
	 * Reads the material's getFjCtrlPrice value.
	 */
	public double getCtrlPrice() {
		return this.material.getFjCtrlPrice();
	}

	public String getName() {		
		return this.material.getName();
	}
	public String getSpec() {		
		return this.material.getMspec();
	}
	public String getUnit() {		
		return this.material.getCalcUnit();
	}
}
