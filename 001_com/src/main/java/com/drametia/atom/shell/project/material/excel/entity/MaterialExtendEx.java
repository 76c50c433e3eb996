/*
 * Wraps one Material as a checkable entry under a MaterialExcel parent. It exposes the code, name,
 * spec and unit, plus the two market prices read through getbTMarketPrice and getaTMarketPrice.
 */
package com.drametia.atom.shell.project.material.excel.entity;

import com.drametia.atom.cost.business.listing.Material;

public class MaterialExtendEx {

	/**
	 * Transient, so the parent link is left out of Java serialization.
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
	 * Each getter reads straight from the wrapped material, so setMaterial must come first or a
	 * NullPointerException follows.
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
