/*
 * Implements IPSTJCostTab by passing both calls unchanged to the PSTJCostTabHandle singleton, so
 * its cache and rules apply.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.fee.IPSTJCostTab;
import com.drametia.support.tuple.Tuples;

/**
 * 费用表调整接口方法的实现
 */
public class PSTJCostTabImpl implements IPSTJCostTab {

	/**
	 * 获取该费用代码的费用调整表
	 *
	 * @param costQuotaName
	 * @return
	 */
	@Override
	public CostTab getTJCostTab(String costQuotaName, String type, CostTab costTab) {
		return PSTJCostTabHandle.getInstance().getRGTJCostTab(costQuotaName, type, costTab);
	}

	@Override
	public Tuples<String, Double> getTJJC(CostItem costItem, IProjectParam projParam, String type, CostTab costTab) {
		// Returns null when the item is not under a Project, when the project's JCRGF dynamic
		// index is unset, or when the quota has no adjustment file.
		return PSTJCostTabHandle.getInstance().getRGTJJC(costItem, projParam, type, costTab);
	}
}
