/*
 * Serializable, cloneable record of one brand price entry for a material. The price is kept both
 * as a number and as text, alongside a separate pre-tax text, and nothing here keeps them in step.
 * mtCode, sequence, spell and supplierCode have only getters, while publishDate and expPrjName
 * have only setters.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 品牌价信息存储对象
 */
public class BrandDataModel implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String mtCode; // 材料类别（章节）编码
	private int sequence; // 类别内序号
	private String materialNumber;
	private String materialName;
	private String spec;
	private String unit;
	private String spell; // 拼音码，也是价格密文的密钥
	private String tradeMark; // 品牌
	private String factory; // 厂家
	private double price; // 税后价
	private String priceStr; // 税后价文本
	private String beforeTaxPrice; // 税前价文本
	private String supplierCode; // 供应商编码
	private String publishDate; // 发布日期
	private String expPrjName; // 扩展服务中的工程名称

	public String getMtCode() {
		return mtCode;
	}

	public int getSequence() {
		return sequence;
	}

	public String getMaterialNumber() {
		return materialNumber;
	}

	public void setMaterialNumber(String materialNumber) {
		this.materialNumber = materialNumber;
	}

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSpell() {
		return spell;
	}

	public String getTradeMark() {
		return tradeMark;
	}

	public void setTradeMark(String tradeMark) {
		this.tradeMark = tradeMark;
	}

	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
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

	public void setBeforeTaxPrice(String beforeTaxPrice) {
		this.beforeTaxPrice = beforeTaxPrice;
	}

	public String getSupplierCode() {
		return supplierCode;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public void setExpPrjName(String expPrjName) {
		this.expPrjName = expPrjName;
	}

	@Override
	public BrandDataModel clone() throws CloneNotSupportedException {
		// Returns a shallow field copy. Every field is a string or a primitive, so the copy shares
		// only immutable strings. The class implements Cloneable, so super.clone does not throw
		// here.
		return (BrandDataModel) super.clone();
	}
}
