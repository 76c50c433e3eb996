/*
 * Serializable bean for one standard adjustment in a user quota library: a name, an adjustment
 * expression and the quotas it applies to, as QAdjustDataModel entries.
 */
package com.drametia.atom.transfer.adjust.model;

import java.io.Serializable;
import java.util.List;

/**
 * 用户定额库中的标准换算：名称、换算表达式及适用的定额
 */
public class AdjustDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String expr; // 换算表达式
	/**
	 * Stored exactly as passed in; null means no quotas have been set.
	 */
	private List<QAdjustDataModel> models; // 适用的定额

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	public List<QAdjustDataModel> getModels() {
		return models;
	}

	public void setModels(List<QAdjustDataModel> models) {
		this.models = models;
	}
}
