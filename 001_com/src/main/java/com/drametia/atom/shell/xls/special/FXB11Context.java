/*
 * Holds the options that FXB11Reader.importData reads while bringing quotas from a sheet under
 * matching listings. Each field has a default value and a plain getter and setter.
 */
package com.drametia.atom.shell.xls.special;

public class FXB11Context {

	/**
	 * True makes the reader use FXBHelper.PropHandler.USE_STANDARD for each new quota's name and
	 * unit, and false makes it use STAY_SAME.
	 */
	private boolean isChangeQuotaProp = false;

	private String escapeStr;

	private String specialSpec;

	/**
	 * When true, a listing code of exactly 11 characters gets a leading "0" before it is matched.
	 */
	private boolean isFixWidth11Listing = true;

	/**
	 * 数据是否是章节目录方式
	 */
	private boolean isCaptionType = true;

	private boolean clearQTFees = true;

	public boolean isChangeQuotaProp() {
		return isChangeQuotaProp;
	}

	public void setChangeQuotaProp(boolean isChangeQuotaProp) {
		this.isChangeQuotaProp = isChangeQuotaProp;
	}

	public String getEscapeStr() {
		return escapeStr;
	}

	public void setEscapeStr(String escapeStr) {
		this.escapeStr = escapeStr;
	}

	public String getSpecialSpec() {
		return specialSpec;
	}

	public void setSpecialSpec(String specialSpec) {
		this.specialSpec = specialSpec;
	}

	public boolean isFixWidth11Listing() {
		return isFixWidth11Listing;
	}

	public void setFixWidth11Listing(boolean isFixWidth11Listing) {
		this.isFixWidth11Listing = isFixWidth11Listing;
	}

	public boolean isCaptionType() {
		return isCaptionType;
	}

	public void setCaptionType(boolean isCaptionType) {
		this.isCaptionType = isCaptionType;
	}

	public boolean isClearQTFees() {
		return clearQTFees;
	}

	public void setClearQTFees(boolean clearQTFees) {
		this.clearQTFees = clearQTFees;
	}

}
