/*
 * Links one labour, material and machine code to its per-specialty coefficient list, which is
 * returned as held.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.List;

/**
 * 一种人材机的分专业系数调整
 */
public class RCJCoefAdjust {

	/**
	 * 人材机编码
	 */
	private String code;

	/**
	 * 各专业系数
	 */
	private List<RCJCoef> rcjCoefs;

	public String getCode() {
		return code;
	}

	public List<RCJCoef> getRcjCoefs() {
		return rcjCoefs;
	}
}
