/*
 * Mutable bean describing one material with codes, name, unit, spec, several type strings, two
 * prices and a list of CloudContentModel components; every accessor reads or writes its field
 * directly, with no defaults or validation.
 */
package com.drametia.atom.transfer.listing.model;

import java.util.List;

public class CloudMaterialModel{
	private String number;
	private String mateNumber;
	private String name;
	private String unit;
	private String spec;
	/**
	 * This flag and the two prices are primitives, so they read false and 0.0 when never set, and
	 * a missing value cannot be told apart from a real false or zero.
	 */
	private boolean hasContent;
	private String RCJType;
	private String ctype;
	private double price;
	private double monPrice;
	/**
	 * Stored and returned by reference; the getter hands out the same list, so callers that change
	 * it change this model's contents.
	 */
	private List<CloudContentModel> contentDataModelList;
	private String mateType;
	private String erpCode;
	private String mateProv;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getMateNumber() {
		return mateNumber;
	}

	public void setMateNumber(String mateNumber) {
		this.mateNumber = mateNumber;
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

	/**
	 * Assigns straight to the upper-case RCJType field; the parameter's different case is what
	 * keeps the two names apart without a this qualifier.
	 */
	public void setRCJType(String rCJType) {
		RCJType = rCJType;
	}

	public String getCtype() {
		return ctype;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getMonPrice() {
		return monPrice;
	}

	public void setMonPrice(double monPrice) {
		this.monPrice = monPrice;
	}

	public List<CloudContentModel> getContentDataModelList() {
		return contentDataModelList;
	}

	public void setContentDataModelList(List<CloudContentModel> contentDataModelList) {
		this.contentDataModelList = contentDataModelList;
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

	public String getMateProv() {
		return mateProv;
	}

	public void setMateProv(String mateProv) {
		this.mateProv = mateProv;
	}

}
