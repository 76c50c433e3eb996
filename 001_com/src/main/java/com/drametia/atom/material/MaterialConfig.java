/*
 * Holds the settings for one material application as plain fields with getters and setters: the
 * range, the material to change and its replacement, a cost item, a property name and value, the
 * set of quotas to apply to, and three flags. No setter checks or copies its argument, so each
 * getter returns the same object that was set. The flags start with supplementary prices left
 * unchanged, application to supplementary materials on, and one shared material for all counties
 * of a city on.
 */
package com.drametia.atom.material;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ApplyRange;

import java.util.Set;

/**
 * 材料应用的配置项：范围、材料、替换材料、定额、参数及参数值等。
 */
public class MaterialConfig {

	private ApplyRange range;//影响的范围
	
	private Material mate;//影响的材料
	
	private Material newMate;//用于替换的材料
	
	private CostItem costItem;//影响的定额
		
	private boolean isModifyBCPPrice = false;//是否修改补充材料价
	
	private boolean applyToBCP = true;//是否应用到补充材料
	
	private String prop;//参数

	private String value;//参数值
	
	/**
	 * Null until setItems is called; the caller's set is stored as is, not copied.
	 */
	private Set<Quota> items;//要应用的定额
	
	private boolean citySameMate = true;//同市不同县是否修改为同一个材料
	
	public ApplyRange getRange() {
		return range;
	}

	public void setRange(ApplyRange range) {
		this.range = range;
	}

	public Material getMate() {
		return mate;
	}

	public void setMate(Material material) {
		this.mate = material;
	}
	
	public Material getNewMate() {
		return newMate;
	}

	public void setNewMate(Material newMate) {
		this.newMate = newMate;
	}
	
	public CostItem getCostItem() {
		return costItem;
	}

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}
	
	public boolean isModifyBCPPrice() {
		return isModifyBCPPrice;
	}

	public void setModifyBCPPrice(boolean isModifyBCPPrice) {
		this.isModifyBCPPrice = isModifyBCPPrice;
	}
	
	public boolean isApplyToBCP() {
		return applyToBCP;
	}

	public void setApplyToBCP(boolean applyToBCP) {
		this.applyToBCP = applyToBCP;
	}

	public String getProp() {
		return prop;
	}

	public void setProp(String prop) {
		this.prop = prop;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public Set<Quota> getItems() {
		return items;
	}

	public void setItems(Set<Quota> items) {
		this.items = items;
	}
	
	public boolean isCitySameMate() {
		return citySameMate;
	}

	public void setCitySameMate(boolean citySameMate) {
		this.citySameMate = citySameMate;
	}
	
}
