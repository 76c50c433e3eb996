/*
 * Read-only serializable cost-summary item. Code, name and the summary flag have only getters, so
 * a new instance holds nulls and false.
 */
package com.drametia.atom.transfer.jjzb.model;

import java.io.Serializable;

/**
 * 经济指标的造价汇总费用项
 */
public class JJZBSumCostTabItemModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code; // 费用代号
	private String name;
	private boolean calcRCJ; // 是否附加人材机分类汇总

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public boolean isCalcRCJ() {
		return calcRCJ;
	}
}
