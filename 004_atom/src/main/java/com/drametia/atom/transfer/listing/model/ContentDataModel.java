/*
 * Serializable bean for one component line of a material: two material codes, a numeric and a
 * string quantity, a type code, an apportion flag, a sort sequence that starts at 0 so unsequenced
 * lines share one sort key, and an optional link to a MaterialDataModel.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

public class ContentDataModel implements Serializable{

	private static final long serialVersionUID = 5137064162266272169L;
	private String materialCode;
	private String mateMaterialCode;
	private double qty;
	private String rcjtCode; //耗材类型
	/**
	 * Kept beside qty as a separate string; neither setter derives one from the other.
	 */
	private String strQty;
	private boolean calcPercent;// 材料分摊标识
	//脚本排序字段
	private int sequence = 0;
	/**
	 * Set and returned as the same object reference; nothing in this class fills it in.
	 */
	private MaterialDataModel materialDataModel;

	public void setStrQty(String strQty) {
		this.strQty = strQty;
	}

	public String getStrQty() {
		return strQty;
	}

	public String getMaterialCode() {
		return materialCode;
	}
	public void setMaterialCode(String materialCode) {
		this.materialCode = materialCode;
	}
	public double getQty() {
		return qty;
	}
	public void setQty(double qty) {
		this.qty = qty;
	}

	public String getRcjtCode() {
		return rcjtCode;
	}

	public void setRcjtCode(String rcjtCode) {
		this.rcjtCode = rcjtCode;
	}
	public String getMateMaterialCode() {
		return mateMaterialCode;
	}
	public void setMateMaterialCode(String mateMaterialCode) {
		this.mateMaterialCode = mateMaterialCode;
	}

	public boolean isCalcPercent() {
		return calcPercent;
	}

	public void setCalcPercent(boolean calcPercent) {
		this.calcPercent = calcPercent;
	}

	// 以取反的方式设置分摊标识
	public void setNCalcPercent(boolean nCalcPercent) {
		// Example: setNCalcPercent(true) leaves isCalcPercent() false, and setNCalcPercent(false)
		// makes it true.
		this.calcPercent = !nCalcPercent;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public MaterialDataModel getMaterialDataModel() {
		return materialDataModel;
	}

	public void setMaterialDataModel(MaterialDataModel materialDataModel) {
		this.materialDataModel = materialDataModel;
	}

}
