/*
 * Wraps one Material as a checkable child entry under a MaterialCsv parent, and exposes its code,
 * name, spec, unit and market price by delegating to it.
 */
package com.drametia.atom.shell.project.material.excel.entity;

import com.drametia.atom.cost.business.listing.Material;

public class MaterialCsvExtend {

	/**
	 * Transient, so this back-reference to the parent is left out of Java serialization.
	 */
	private transient MaterialCsv parent;
	
	private boolean checked=false;
	
	private Material material;
	
	public MaterialCsv getParent() {
		return parent;
	}

	public void setParent(MaterialCsv parent) {
		this.parent = parent;
	}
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

	/**
	 * Each read getter delegates to the wrapped material, so it throws NullPointerException until
	 * setMaterial has been called.
	 */
	public String getCode() {		
		return this.material.getDispCode();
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
	public double getMarketPrice() {
		return this.material.getMarketPrice();
	}
}
