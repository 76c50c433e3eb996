/*
 * Serializable record of one material item: codes, name, unit, spec, type strings, four prices, a
 * pinyin abbreviation, a one-character source code, ERP fields, a brand and a list of
 * ContentDataModel components. Accessors read and write fields directly, except addContent, which
 * creates the component list on first use, and setMateSrcStr, which turns a string into the source
 * character. ExtendMaterialDataModel's constructors read most of these fields through the getters.
 */
package com.drametia.atom.transfer.listing.model;

import com.drametia.support.tools.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MaterialDataModel implements Serializable{
	private static final long serialVersionUID = 2753593472029167119L;
	//以下是人材机基本属性
	private String number;//人材机编号
	private String mateNumber;//电规编码
	private String name;//名称
	private String unit;//单位
	private String spec;//规格
	private boolean hasContent;//是否有组成材料
	private String RCJType;//类型
	private String type; //材料分类
	private String ctype;//材料类型
	/**
	 * price, monPrice, afterTaxPrice and beforeTaxPrice are separate primitives; no method here
	 * derives one from another, and each reads 0.0 until set.
	 */
	private double price;//价格
	private double monPrice;//移营价格
	/**
	 * The getter returns this same list, so edits made through it, or through an
	 * ExtendMaterialDataModel built from this object, change the component list here.
	 */
	private List<ContentDataModel> contentDataModelList;//子材料列表
	private String spell;//拼音缩写
	private char mateSrc;//材料来源
	private String mateType;//材料类别
	private String erpCode;//erp物料编号
	private double afterTaxPrice; //含税价格
	private double beforeTaxPrice;//不含税价格
	//erp物料扩充取值备注
	private String erpRemark;
	
	/**
	 * Held by reference; ExtendMaterialDataModel's constructors do not carry the brand over.
	 */
	private BrandDataModel brand;
	
	public BrandDataModel getBrand() {
		return brand;
	}
	public void setBrand(BrandDataModel brand) {
		this.brand = brand;
	}
	public String getCtype() {
		return ctype;
	}
	public void setCtype(String ctype) {
		this.ctype = ctype;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getSpec() {
		return spec;
	}
	public void setSpec(String spec) {
		this.spec = spec;
	}
	public boolean isHasContent() {
		return hasContent;
	}
	public void setHasContent(boolean hasContent) {
		this.hasContent = hasContent;
	}
	public String getRCJType() {
		return RCJType;
	}
	public void setRCJType(String type) {
		this.RCJType = type;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public List<ContentDataModel> getContentDataModelList() {
		return contentDataModelList;
	}
	public void setContentDataModelList(List<ContentDataModel> contentDataModelList) {
		this.contentDataModelList = contentDataModelList;
	}
	/**
	 * Creates the ArrayList lazily on the first call, so a model that never receives a component
	 * keeps a null list rather than an empty one.
	 */
	public void addContent(ContentDataModel cdm){
		if(this.contentDataModelList == null){
			this.contentDataModelList = new ArrayList<ContentDataModel>();
		}
		this.contentDataModelList.add(cdm);
	}
	
	public String getSpell() {
		return spell;
	}
	public void setSpell(String spell) {
		this.spell = spell;
	}
	
	public char getMateSrc() {
		return mateSrc;
	}
	public void setMateSrc(char mateSrc) {
		this.mateSrc = mateSrc;
	}
	public double getMonPrice() {
		return monPrice;
	}
	public void setMonPrice(double monPrice) {
		this.monPrice = monPrice;
	}
	public String getMateNumber() {
		return mateNumber;
	}
	public void setMateNumber(String mateNumber) {
		this.mateNumber = mateNumber;
	}
	/**
	 * Upper-cases then trims, and stores a character only when exactly one remains: " a " becomes
	 * 'A', while "ab", or input StringUtil reports empty, leaves mateSrc unchanged.
	 */
	public void setMateSrcStr(String src){
		if(StringUtil.isStringEmptyOrNull(src))
			return;
		String srcStr = src.toUpperCase().trim();
		if(srcStr.length() != 1)
			return;
		this.mateSrc = srcStr.charAt(0);
	}
	public String getMateType() {
		return mateType;
	}
	public void setMateType(String mateType) {
		this.mateType = mateType;
	}
	public String getErpCode() {
		return erpCode;
	}
	public void setErpCode(String erpCode) {
		this.erpCode = erpCode;
	}
	public double getAfterTaxPrice() {
		return afterTaxPrice;
	}
	public void setAfterTaxPrice(double afterTaxPrice) {
		this.afterTaxPrice = afterTaxPrice;
	}
	public double getBeforeTaxPrice() {
		return beforeTaxPrice;
	}
	public void setBeforeTaxPrice(double beforeTaxPrice) {
		this.beforeTaxPrice = beforeTaxPrice;
	}
	public String getErpRemark() {
		return erpRemark;
	}
	public void setErpRemark(String erpRemark) {
		this.erpRemark = erpRemark;
	}
}
