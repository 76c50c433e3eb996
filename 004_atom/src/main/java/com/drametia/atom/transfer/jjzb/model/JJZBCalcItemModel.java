/*
 * Bean for one calculation item: a group id, an incremental-calculation flag and a ratio value.
 */
package com.drametia.atom.transfer.jjzb.model;

public class JJZBCalcItemModel {

	private String grpID;// 窗体系数编号
	private boolean isAddQty;// 是否增量计算
	private double ratio;// 系数值

	public String getGrpID() {
		return grpID;
	}

	public void setGrpID(String grpID) {
		this.grpID = grpID;
	}

	/**
	 * The isAddQty and setAddQty pair exposes the isAddQty field as the bean property addQty.
	 */
	public boolean isAddQty() {
		return isAddQty;
	}

	public void setAddQty(boolean isAddQty) {
		this.isAddQty = isAddQty;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double radio) {
		this.ratio = radio;
	}

}
