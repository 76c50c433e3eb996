/*
 * Node in a tree of rate entries. Each node has a code fixed at construction, optional condName,
 * val and value strings, and child nodes added through addInfo. The child list stays null until
 * the first addInfo, so getInfos can return null.
 */
package com.drametia.atom.cost.business.priceFix;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FeeRateInfo{
	private String code;
	private String condName;
	private String val;
	private String value;
	private List<FeeRateInfo> infos;

	public FeeRateInfo(String code){
		this.code = code;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getCondName() {
		return condName;
	}
	public void setCondName(String condName) {
		this.condName = condName;
	}
	public String getVal() {
		return val;
	}
	public void setVal(String val) {
		this.val = val;
	}
	public String getValue() {
		return value;
	}
	/**
	 * When NumberUtil.isDouble accepts value, it is scaled by 100 through BigDecimal, so no binary
	 * rounding is added; for example "0.035" gives "3.500". Any other value is returned unchanged.
	 */
	public String getPercentValue(){
		if(!NumberUtil.isDouble(value)){
			return value;
		}
		BigDecimal perValue = new BigDecimal(value);
		BigDecimal multiply = perValue.multiply(new BigDecimal(100));
		return multiply.toString();
	}
	public void setValue(String value) {
		this.value = value;
	}
	public List<FeeRateInfo> getInfos() {
		return infos;
	}
	
	/**
	 * hasInfos is also false for an existing empty list, and then a fresh list replaces it.
	 */
	public void addInfo(FeeRateInfo info){
		if(!hasInfos()){
			infos = new ArrayList<>();	
		}
		infos.add(info);
	}
	
	public boolean hasInfos(){
		return !CollectionUtil.isEmpty(infos);
	}
}
