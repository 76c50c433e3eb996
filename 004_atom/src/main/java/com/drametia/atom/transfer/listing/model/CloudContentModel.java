/*
 * One content line of a cloud quota: material code, material details, quantity and an allocation
 * flag. Unlike most models here it is not Serializable. Only the flag can be changed after
 * construction.
 */
package com.drametia.atom.transfer.listing.model;

/**
 * 云定额库的含量信息：材料编号为空时以所带材料信息新建材料
 */
public class CloudContentModel {

	private String mateCode;
	private CloudMaterialModel material;
	private double qty;
	private boolean calcPercent; // 材料分摊标识

	public String getMateCode() {
		return mateCode;
	}

	public CloudMaterialModel getMaterial() {
		return material;
	}

	public double getQty() {
		return qty;
	}

	public boolean isCalcPercent() {
		return calcPercent;
	}

	public void setCalcPercent(boolean calcPercent) {
		this.calcPercent = calcPercent;
	}
}
