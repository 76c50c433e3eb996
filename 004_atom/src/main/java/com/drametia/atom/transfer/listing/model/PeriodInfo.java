/*
 * Cloneable holder for one material's period pricing: the material code, price and before-tax
 * price kept as strings, an apportion key, a source tag, and an encryption-type int that defaults
 * to 0.
 */
package com.drametia.atom.transfer.listing.model;

/**
 * 期数信息
 */
public class PeriodInfo implements Cloneable{

    /**
     * 物料编号
     */
    private String materialCode;
    /**
     * 价格
     */
    private String priceStr;
    /**
     * 不含税价格
     */
    private String beforeTaxPrice;
    /**
     * 子材料分摊传入参数
     */
    private String key;
    /**
     * 来源
     */
    private String source;
    /**
     * 加密方式
     */
    private int encryptType = 0;
    
	/**
	 * Returns "" in place of null so callers need no null check.
	 */
	public String getSource() {
		if(source == null)
			return "";
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getMaterialCode() {
		return materialCode;
	}
	public void setMaterialCode(String materialCode) {
		this.materialCode = materialCode;
	}
	public String getPriceStr() {
		return priceStr;
	}
	public void setPriceStr(String priceStr) {
		this.priceStr = priceStr;
	}
	public String getBeforeTaxPrice() {
		return beforeTaxPrice;
	}
	public void setBeforeTaxPrice(String afterTaxPrice) {
		this.beforeTaxPrice = afterTaxPrice;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	/**
	 * Object.clone makes a field-by-field copy; every field is a string or an int, so the copy
	 * shares no mutable state with the original, and the covariant return type spares callers a
	 * cast.
	 */
	@Override
	public PeriodInfo clone() throws CloneNotSupportedException {
		return (PeriodInfo) super.clone();
	}
	public int getEncryptType() {
		return encryptType;
	}
	public void setEncryptType(int encryptType) {
		this.encryptType = encryptType;
	}
	
    
}
