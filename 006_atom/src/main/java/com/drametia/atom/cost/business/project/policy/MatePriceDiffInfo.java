/*
 * Pairs a material code with a difference-category code; the handler keys these pairs by material
 * code, so a later pair for the same material replaces an earlier one.
 */
package com.drametia.atom.cost.business.project.policy;

public class MatePriceDiffInfo {
	// 材料代码
	private String code;
	// 人工费差异调整的类型
	private String diffCate;

	public String getCode() {
		return code;
	}

	public String getDiffCate() {
		return diffCate;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDiffCate(String diffCate) {
		this.diffCate = diffCate;
	}
}
