/*
 * A read-only pair of specialty and quota code that a policy file marks.
 */
package com.drametia.atom.cost.business.project.policy;

/**
 * 政策文件中需标记的定额：专业和定额编码
 */
public class QuotaPolicyAdjust {

	private String spec;
	private String code;

	public String getSpec() {
		return spec;
	}

	public String getCode() {
		return code;
	}
}
