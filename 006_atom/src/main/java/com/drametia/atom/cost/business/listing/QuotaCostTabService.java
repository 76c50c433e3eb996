/*
 * Resolves which cost table a quota uses: either the quota's own independent table, or a template
 * taken from the enclosing SpecListing. Before a template is returned, each CalcCostItem's rate is
 * refreshed. The rate comes first from the listing's rate table, keyed by item code and
 * concatenated condition values. Failing that it comes from the listing's "Quota" rule list, whose
 * conclusion is then stored back into the rate table, or else from the item's default rate.
 * decideCostTab further assigns the template into a new FlatCostTab owned by the quota and
 * calculates that table, while getQuotaCostTabName reads the template without refreshing rates.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParamStore;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.fee.IRateTable;

import java.util.List;

/** 定额费用表相关服务 **/
public class QuotaCostTabService {

	/**
	 * 获得费用表
	 *
	 * @param quota
	 * @return
	 */
	public static CostTab getCostTab(Quota quota) {
		CostTab costTab = null;
		if (quota == null) {
			return costTab;
		}
		// In the template case the template object itself is returned, with its rates already
		// rewritten for this quota by setItemRate.
		if (quota.isTemplateTab()) {
			costTab = getTemplateCostTab(quota);
		} else {
			costTab = quota.getIndependCostTab();
		}
		return costTab;
	}

	/**
	 * 决定费用表，使用模板时返回计算后的模板副本
	 *
	 * @param quota
	 * @return
	 */
	public static CostTab decideCostTab(Quota quota) {
		CostTab costTab = null;
		if (quota == null) {
			return costTab;
		}
		if (quota.isTemplateTab()) {
			costTab = getTemplateCostTab(quota);
			if (costTab != null) {
				// The template is assigned into a new FlatCostTab; it is that table, not the
				// template, that gets the quota as owner, is calculated and is returned.
				CostTab cloneTab = new FlatCostTab();
				cloneTab.assign(costTab);
				// 费用表进行初始化
				cloneTab.setOwner(quota);
				IBaseItem root = quota.getRoot();
				// Project parameters are passed to calc only when the root item stores them;
				// otherwise calc receives null.
				if (root instanceof IProjectParamStore) {
					cloneTab.calc(quota, ((IProjectParamStore) root).getProjectParam());
				} else {
					cloneTab.calc(quota, null);
				}
				costTab = cloneTab;
			}
		} else {
			costTab = quota.getIndependCostTab();
		}
		return costTab;
	}

	/**
	 * 获得定额费用表名字
	 */
	public static String getQuotaCostTabName(Quota quota) {
		if (quota == null) {
			return null;
		}
		CostTab costTab = null;
		// 使用模板
		if (quota.isTemplateTab()) {
			// applyRate is false here, so reading the name does not rewrite template rates; the
			// non-template branch uses getCostTab, not getIndependCostTab as the other two methods
			// do.
			costTab = getTemplateCostTab(quota, false);
		} else {
			// 独立
			costTab = quota.getCostTab();
		}
		if (costTab != null) {
			return costTab.getName();
		}
		return null;
	}

	/**
	 * 获得关联的清单专业类
	 *
	 * @param quota
	 * @return
	 */
	private static SpecListing getRelatedSpecListing(Quota quota) {
		IBaseItem owner = quota.getOwnerItemByClass(SpecListing.class);
		// The instanceof check also turns a null owner into null, and callers then return a null
		// template table.
		if (owner instanceof SpecListing) {
			return (SpecListing) owner;
		}
		return null;
	}

	/**
	 * 获得模板费用表
	 *
	 * @param quota
	 * @param applyRate：是否刷新费率
	 * @return
	 */
	private static CostTab getTemplateCostTab(Quota quota, boolean applyRate) {
		CostTab costTab = null;
		SpecListing specListing = getRelatedSpecListing(quota);
		if (specListing != null) {
			costTab = specListing.getCostTabTemplate();
			if (applyRate) {
				if (costTab != null) {
					setItemRate(costTab, quota, specListing);
				}
			}
		}
		return costTab;
	}

	/**
	 * 获得模板费用表
	 *
	 * @param quota
	 * @return
	 */
	private static CostTab getTemplateCostTab(Quota quota) {
		return getTemplateCostTab(quota, true);
	}

	/**
	 * 设置费用表费用项目费率
	 */
	private static void setItemRate(CostTab costTab, Quota quota, SpecListing specListing) {
		CondSet cs = quota.getCondSet();
		// Rates stay untouched when the table has no items or the quota's own CondSet is null or
		// empty.
		if (costTab.subSize() <= 0 || cs == null || cs.subSize() <= 0) {
			return;
		}
		// Rules are evaluated against the conditions gathered by getAllCondSet, and the rate-table
		// key is built from the same conditions.
		CondSet condSet = new CondSet("", "");
		quota.getAllCondSet(condSet); // 获取所有条件设置

		StringBuilder sb = new StringBuilder();
		// Condition values are joined with no separator to form the rate-table key; for example,
		// values "A" and "B" give the key "AB".
		for (int i = 0; i < condSet.subSize(); i++) {
			sb.append(condSet.getCondValueByIndex(i));
		}
		String condValue = sb.toString();

		List<BaseItem> items = costTab.getChildren();
		RuleList ruleList = specListing.getRuleList("Quota");
		IRateTable rateTable = specListing.getRateTable();

		for (BaseItem bItem : items) {
			if (!(bItem instanceof CalcCostItem)) {
				continue;
			}
			CalcCostItem cItem = (CalcCostItem) bItem;
			// 查找系统费率表
			String rateStr = rateTable.getRate(cItem.getCode(), condValue);
			if (rateStr != null) {
				calcCostItemSetRate(cItem, rateStr);
				continue;
			}
			// 查找规则
			if (ruleList == null) {
				// Without a rule list, an item missing from the rate table keeps its current rate.
				continue;
			}

			// 先判断规则里有没有这个费用项目的规则
			int idx = ruleList.indexOf(cItem.getCode());
			if (idx == -1) {
				cItem.setRate(cItem.getDefaultRate());
			} else {
				rateStr = ruleList.getItem(idx).getConclusion(condSet);
				// A non-empty conclusion is applied and then cached in the rate table under the
				// same code and key, so the next lookup is answered from the table; a null or
				// empty conclusion sets the rate to 0.0.
				if (rateStr != null && !"".equals(rateStr)) {
					calcCostItemSetRate(cItem, rateStr);
					// 系统费率表记录
					rateTable.setRate(cItem.getCode(), condValue, rateStr);
				} else {
					cItem.setRate(0.0);
				}
			}
		}
	}

	private static void calcCostItemSetRate(CalcCostItem cItem, String rateString) {
		try {
			// A numeric string such as "0.35" sets the rate to 0.35 directly; any other text is
			// treated as an expression.
			double dTemp = Double.valueOf(rateString);
			cItem.setRate(dTemp);
		} catch (NumberFormatException e) {
			// 可能是公式
			CostTab ct = cItem.getOwnerCostTab();
			// The expression is registered on the item's owning table, and calcRateExpr(false)
			// evaluates it there; with no owning table the rate is left unchanged.
			if (ct != null && !"".equals(rateString)) {
				// 设置费率表达式并计算
				ct.addRateExpr(cItem.getCode(), rateString);
				ct.calcRateExpr(false);
			}
		}
	}

}
