/*
 * Serializable holder for one area's report: a material-library code, a period code, a remark, a
 * list of BrandDataModel entries, a timestamp string and the reporting area. All are plain fields,
 * read and written through accessors that do no checks and no copying.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;
import java.util.List;

/*****上报区县信息*****/
public class ReportPPJ implements Serializable {
	private static final long serialVersionUID = -4277601497401888772L;

	private String mateDBCode;
	
	/*** 期号*/
	private String monCode; 

	/*** 备注	*/
	private String remark;

	/*** 期号集合 */
	private List<BrandDataModel> brandInfos;

	/*** 基期信息*/
	private String timeStamp;

	/*** 上报区域*/
	private String area;

	public String getMateDBCode() {
		return mateDBCode;
	}

	public void setMateDBCode(String mateDBCode) {
		this.mateDBCode = mateDBCode;
	}

	public String getMonCode() {
		return monCode;
	}

	public void setMonCode(String monCode) {
		this.monCode = monCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * These accessors read and write the brandInfos field under a different property name, so
	 * bean-style tools see a property called preiodInfos, not brandInfos.
	 */
	public List<BrandDataModel> getPreiodInfos() {
		return brandInfos;
	}

	public void setPreiodInfos(List<BrandDataModel> brands) {
		this.brandInfos = brands;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Returns the value stored by setArea; because the getter and setter names differ, bean
	 * introspection sees a read-only areaCode and a write-only area.
	 */
	public String getAreaCode() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}
}
