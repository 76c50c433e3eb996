package com.drametia.atom.transfer.listing.model;

import java.util.Map;

/**
 * Holds one replacement with its old and new sections. All fields stay null until set.
 */
public class FalleffectReplaceData {
	private String quotaDef;   //替换子目编号
	private String oldSection;
	private String newSection;
	private String remark;
	private Map<String,String>optionMaps;

	public String getQuotaDef() {
		return quotaDef;
	}
	public void setQuotaDef(String quotaDef) {
		this.quotaDef = quotaDef;
	}
	
	public String getOldSection() {
		return oldSection;
	}
	public void setOldSection(String oldSection) {
		this.oldSection = oldSection;
	}
	
	public String getNewSection() {
		return newSection;
	}
	public void setNewSection(String newSection) {
		this.newSection = newSection;
	}
	
	public Map<String, String> getOptionMaps() {
		return optionMaps;
	}
	/**
	 * Stores the caller's map, so later changes to that map show here.
	 */
	public void setOptionMaps(Map<String, String> optionMaps) {
		this.optionMaps = optionMaps;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
}
