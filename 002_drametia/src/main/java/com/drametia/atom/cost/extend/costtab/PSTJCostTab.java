/*
 * Holds the adjustment entries read for one cost quota and applies them to cost tables.
 * getTJCostTab returns an adjusted table for the first entry of the given type. getTJJC rebuilds
 * such a table for a cost item, recalculates it and reports how far its total moves from the given
 * table. Both build a new CostTab by assign from the argument and run the entry's policies on that
 * new table through applyToCostTab.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.policy.CostTabPolicy;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.List;

/**
 * 费用调整表对象
 */
public class PSTJCostTab {
	
	/** 费用调整列表 */
	private List<PSTJCostTabAdjust> costTabAdjusts;

	/**
	 * @return the costTabAdjusts
	 */
	public List<PSTJCostTabAdjust> getCostTabAdjusts() {
		return costTabAdjusts;
	}

	/**
	 * @param costTabAdjusts the costTabAdjusts to set
	 */
	public void setCostTabAdjusts(List<PSTJCostTabAdjust> costTabAdjusts) {
		this.costTabAdjusts = costTabAdjusts;
	}

	/**
	 * 根据类型获取费用表
	 * @param type
	 * @param costTab
	 * @return
	 */
	public CostTab getTJCostTab(String type, CostTab costTab) {
		// A null or empty entry list, or no entry of a matching type, gives null. A matching entry
		// on a table without children gives the new table with no policies applied.
		if (CollectionUtil.isEmpty(costTabAdjusts)) {
			return null;
		}
		for (PSTJCostTabAdjust adjust : costTabAdjusts) {
			if (!StringUtil.sameStr(type, adjust.getType())) {
				continue;
			}
			CostTab tgCostTab = new CostTab();
			tgCostTab.assign(costTab);
			if (!tgCostTab.hasChildren()) {
				return tgCostTab;
			}
			applyToCostTab(adjust, tgCostTab);
			return tgCostTab;
		}
		return null;
	}
	
	/**
	 * 计算该费用代码基础增减费金额
	 *
	 *<p>实际给出的是基础增减费重新计算时的差额值</p>
	 * @param costItem
	 * @param projParam
	 * @param type
	 * @param costTab
	 * @return
	 */
	public Tuples<String, Double> getTJJC(CostItem costItem, IProjectParam projParam, String type, CostTab costTab) {
		if (CollectionUtil.isEmpty(costTabAdjusts)) {
			return null;
		}
		Tuples<String, Double> tuples = Tuples.create();
		boolean rgjczjs = projParam.getBoolParam("RG_JC_ZJS", true);
		for (PSTJCostTabAdjust adjust : costTabAdjusts) {
			// Only entries whose calc-fee flag is the opposite of the RG_JC_ZJS parameter (default
			// true) are used. With the parameter true, only entries with isCalFee false pass.
			if (!StringUtil.sameStr(type, adjust.getType()) || rgjczjs != !adjust.isCalFee()) {
				continue;
			}
			String name = adjust.getName();
			// An entry with a name applies only to the table of that name. An entry with a blank
			// name applies to any table.
			if (!StringUtil.isStringEmptyOrNull(name) && !StringUtil.sameStr(name, costTab.getName())) {
				continue;
			}
			CostTab tgCostTab = new CostTab();
			tgCostTab.assign(costTab);
			if (!tgCostTab.hasChildren()) {
				continue;
			}
			applyToCostTab(adjust, tgCostTab);
			tgCostTab.setOwner(costItem);
			// The owner and the down notification are set before calc, so the new table is
			// computed for this cost item.
			tgCostTab.calcNotify(costItem, IMessage.MsgType.DOWNMSG_TYPE);
			tgCostTab.calc(projParam);
			// For example, an adjusted total of 1200 against an original of 1000 gives 200,
			// recorded under the entry's add-value tag. A zero difference moves on to the next
			// entry, and the first nonzero one ends the search.
			double rgjc = tgCostTab.getTotal() - costTab.getTotal();
			if (NumberUtil.doubleIsZero(rgjc)) {
				continue;
			}
			return tuples.addTuple(adjust.getAddValueTag(), rgjc);
		}
		return tuples;
	}
	
	/**
	 * 应用到费用表
	 *
	 * @param adjust
	 * @param costTab
	 */
	public void applyToCostTab(PSTJCostTabAdjust adjust, CostTab costTab) {
		List<CostTabPolicy> adjusts = adjust.getAdjusts();
		if (CollectionUtil.isEmpty(adjusts)) {
			return;
		}
		for (CostTabPolicy adj : adjusts) {
			adj.applyToCostTab(costTab, false);
		}
	}
}
