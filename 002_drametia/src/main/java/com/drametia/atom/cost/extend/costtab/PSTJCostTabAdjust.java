/*
 * Read-only holder for one cost-table adjustment: the adjustment type, the table it targets, the
 * fee switch, the cost code that takes the difference and the ordered policies. No setters or
 * constructors are declared, so the fields keep their defaults unless something fills them
 * directly.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.cost.business.project.policy.CostTabPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * 费用调整项：某一类型费用表的调整政策（tjCostTab.xml 中的 COSTTABPOL）
 */
public class PSTJCostTabAdjust {

	/** 调整类型 */
	private String type;

	/** 适用的费用表名称，空则适用于所有费用表 */
	private String name;

	/** 是否计费：与参数 RG_JC_ZJS 相反时该项起作用 */
	private boolean isCalFee;

	/** 增减费差额记入的费用代码 */
	private String addValueTag;

	/** 依次应用到费用表的调整政策 */
	private List<CostTabPolicy> adjusts = new ArrayList<CostTabPolicy>();

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public boolean isCalFee() {
		return isCalFee;
	}

	public String getAddValueTag() {
		return addValueTag;
	}

	/**
	 * Returns the list itself, not a copy, so adding to or removing from it changes this
	 * adjustment's policies.
	 */
	public List<CostTabPolicy> getAdjusts() {
		return adjusts;
	}
}
