/*
 * Pairs one Material with a mutable selection flag, which the grid and the caller use to record
 * whether that material switches to ready-mixed concrete pricing.
 */
package com.drametia.atom.shell.project.material.pricefix;

import com.drametia.atom.cost.business.listing.Material;

/**
 * 半成浮下浮标准业务模型实体类
 */
public class BcpMatePriceFixModel {
	
	private boolean isSelection;
	
	private Material material;
	
	public BcpMatePriceFixModel(Material material){
		this.material = material;
	}

	public boolean isSelection() {
		return isSelection;
	}

	public void setSelection(boolean isSelection) {
		this.isSelection = isSelection;
	}

	public Material getMaterial() {
		return material;
	}

}
