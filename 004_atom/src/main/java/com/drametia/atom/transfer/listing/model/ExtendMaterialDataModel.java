/*
 * Serializable material record that pairs a market price, a before-tax price and a price-source
 * tag with the basic fields of a MaterialDataModel. Its two copying constructors take those fields
 * from a given MaterialDataModel, substituting a fresh empty one when null so every copied field
 * takes that empty model's defaults. After copying, the fields are independent of the source
 * except the component list, which both objects share. addContent appends to that list and creates
 * it on first use.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExtendMaterialDataModel implements Serializable {

	private static final long serialVersionUID = -4953935232307811935L;
	private double marketPrice;//市场价
	//以下是人材机基本属性
	private String number;//人材机编号
	private String mateNumber;//电规编码
	private String name;//名称
	private String unit;//单位
	private String spec;//规格
	private boolean hasContent;//是否有组成材料
	private String RCJType;//类别
	private String type; //材料分类
	private String ctype;//材料类型
	private double price;//价格
	private double beforeTaxPrice;//不含税价格
	private List<ContentDataModel> contentDataModelList;//子材料列表
	private String spell;//拼音缩写
	private char mateSrc; //材料来源	
	//价格来源识别
	private String source;
	/**
	 * Leaves every field at its default: null strings and list, 0.0 prices, false, and the zero
	 * char for mateSrc.
	 */
	public ExtendMaterialDataModel(){
		
	}
	/**
	 * Copies name, both codes, unit, spec, content flag, RCJType, type, ctype, price, component
	 * list, spell and mateSrc; monPrice, mateType, erpCode, afterTaxPrice, erpRemark and brand of
	 * the source have no counterpart here, and beforeTaxPrice stays 0.0 with this constructor.
	 */
	public ExtendMaterialDataModel(MaterialDataModel materialDataModel, double marketPrice, String source){
		this.marketPrice = marketPrice;
		if(materialDataModel == null){
			materialDataModel = new MaterialDataModel();
		}
		this.name = materialDataModel.getName();
		this.number = materialDataModel.getNumber();
		this.mateNumber = materialDataModel.getMateNumber();
		this.unit = materialDataModel.getUnit();
		this.spec = materialDataModel.getSpec();
		this.hasContent = materialDataModel.isHasContent();
		this.RCJType = materialDataModel.getRCJType();
		this.type = materialDataModel.getType();
		this.ctype = materialDataModel.getCtype();		
		this.price = materialDataModel.getPrice();
		// The list reference is assigned, not copied, so addContent on this object, when the list
		// already exists, also adds to the source model's list.
		this.contentDataModelList = materialDataModel.getContentDataModelList();
		this.spell = materialDataModel.getSpell();
		this.mateSrc = materialDataModel.getMateSrc();
		// Goes through the setter, which stores null as given; getSource turns null into "" only
		// when read.
		this.setSource(source);
	}
	/**
	 * Performs the same copy as the three-argument constructor and additionally stores the
	 * before-tax price passed in.
	 */
	public ExtendMaterialDataModel(MaterialDataModel materialDataModel, double marketPrice,double beforeTaxPrice, String source){
		this.marketPrice = marketPrice;
		this.beforeTaxPrice = beforeTaxPrice;
		if(materialDataModel == null){
			materialDataModel = new MaterialDataModel();
		}
		this.name = materialDataModel.getName();
		this.number = materialDataModel.getNumber();
		this.mateNumber = materialDataModel.getMateNumber();
		this.unit = materialDataModel.getUnit();
		this.spec = materialDataModel.getSpec();
		this.hasContent = materialDataModel.isHasContent();
		this.RCJType = materialDataModel.getRCJType();
		this.type = materialDataModel.getType();
		this.ctype = materialDataModel.getCtype();		
		this.price = materialDataModel.getPrice();
		this.contentDataModelList = materialDataModel.getContentDataModelList();
		this.spell = materialDataModel.getSpell();
		this.mateSrc = materialDataModel.getMateSrc();
		this.setSource(source);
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
	 * Creates an ArrayList only when the list is null; a list handed in through a constructor or
	 * setContentDataModelList is appended to in place.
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
	public double getMarketPrice() {
		return marketPrice;
	}
	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}
	public String getMateNumber() {
		return mateNumber;
	}
	public void setMateNumber(String mateNumber) {
		this.mateNumber = mateNumber;
	}
	public void setSource(String source) {
		this.source = source;
	}
	/**
	 * Never returns null: an unset source reads as "", so callers can compare it without a null
	 * check.
	 */
	public String getSource() {
		if(source == null)
			return "";
		return source;
	}
	public double getBeforeTaxPrice() {
		return beforeTaxPrice;
	}
	public void setBeforeTaxPrice(double beforeTaxPrice) {
		this.beforeTaxPrice = beforeTaxPrice;
	}
}
