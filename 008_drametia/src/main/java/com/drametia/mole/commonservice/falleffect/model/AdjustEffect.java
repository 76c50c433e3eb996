/*
 * Data holder for a coefficient adjustment operation: the option it belongs to, the adjustment
 * type, and the coefficient expression kept as a string.
 */
package com.drametia.mole.commonservice.falleffect.model;

/**
 * 调整系数操作：选中选项后按类型（人工、机械……）调整定额的系数
 */
public class AdjustEffect implements IOperate {

	/** 所属选项编号 */
	private String optionNo;

	/** 调整类型 */
	private String type;

	/** 调整系数表达式 */
	private String coeffcient;

	public void setOptionNo(String optionNo) {
		this.optionNo = optionNo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCoeffcient() {
		return coeffcient;
	}

	public void setCoeffcient(String coeffcient) {
		this.coeffcient = coeffcient;
	}
}
