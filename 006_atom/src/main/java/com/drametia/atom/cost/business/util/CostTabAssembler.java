/*
 * Chooses a cost table for a quota, a step cost or a spec listing, attaches a copy of it to that
 * item, and then applies rates through RateApplyDealer. A table is found either by name through a
 * cost-table scheme, or by matching conditions collected from the item and its owners. The public
 * assemble method picks the path from the item's runtime type. cloneCostTab makes the copy, so
 * each item gets its own table instance rather than the one held by CostQuota.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.costtab.FetchQuotaDefaultCostTabFactory;
import com.drametia.atom.cost.business.costtab.IFetchQuotaDefaultCostTabStrategy;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;

import java.util.List;

public class CostTabAssembler {
	private static final String TABTYPE_STEPCOST = "StepCost";
	
	/**
	 * Returns null for null input. A FlatCostTab source gives a new FlatCostTab and any other
	 * source gives a plain CostTab; either way the new table is filled through assign.
	 */
	public static CostTab cloneCostTab(CostTab costTab) {
		CostTab newCostTab = null;
		if (costTab != null) {
			if (costTab instanceof FlatCostTab)
				newCostTab = new FlatCostTab();
			else 
				newCostTab = new CostTab();
			newCostTab.assign(costTab);
		}
		return newCostTab;
	}
	
	/**
	 * The item's template table is kept unless both tables have names and those names differ. For
	 * example, template "A" and default "B" attach a copy of "B" and apply quota rates. A template
	 * with no name, no default table, or a quota outside any SpecListing all fall back to
	 * useTemplateCostTab.
	 */
	private static void assembleQuotaCostTab(Quota quota, CostQuota costQuota) {
		boolean useTemplate = true;
		CondSet condSet = new CondSet(null, null);
		quota.getAllCondSet(condSet);
		condSet.addCond("取费模板", "", null);
		condSet.addCond("定额章节", quota.getWorkCode(), null);
		BaseItem bItem = quota.getOwnerItemByClass(SpecListing.class);
		if (bItem instanceof SpecListing) {
				// The strategy that supplies the default table is chosen from the root project's
				// parameters. The scheme name comes from the owning listing.
				Project project = ((Project) quota.getRoot());
				SpecListing spec = (SpecListing)bItem;
				IFetchQuotaDefaultCostTabStrategy costTabStrategy = FetchQuotaDefaultCostTabFactory.getInstance().getCostTabStrategy(project.getProjectParam());
				CostTab defCostTab = costTabStrategy.getQuotaCostTab(condSet, costQuota, spec.getCostTabSchemeName());
				CostTab template = ((SpecListing)bItem).getCostTabTemplate();
				// 默认费用表与清单模板不一致时，使用默认费用表
				if (template != null && template.getName() != null && defCostTab != null) {
					if(!template.getName().equals(defCostTab.getName())) {
						useTemplate = false;
					}
				}
				if (defCostTab != null && !useTemplate) {
					quota.setCostTab(cloneCostTab(defCostTab));
					RateApplyDealer.getRateApply().applyQuota(costQuota, quota, false);
				} else {
					quota.useTemplateCostTab();;
				}
		} else {
			quota.useTemplateCostTab();;
		}
	}
	/**
	 * Finds the scheme by the unit category condition (单位工程类别) and the scheme name, and reads its
	 * "StepCost" entry as a table name. Condition matching is used when there is no scheme name,
	 * no scheme, no entry, or no table by that name. If both lookups fail, cloneCostTab(null)
	 * gives null and the step cost gets a null table.
	 */
	private static void assembleStepCost(StepCost stepCost, CostQuota costQuota, String costTabScheme) {
		CondSet condSet = new CondSet(null, null);
		stepCost.getAllCondSet(condSet);
		condSet.addCond("取费模板", "", null);
		String tabName = null;
		if (costTabScheme != null) {
			String spec = condSet.getCondValue("单位工程类别");
			CostTabScheme cs = costQuota.getCostTabSchemeBySpecAndName(spec, costTabScheme);
			if (cs != null)
				tabName = cs.getScheme().get(TABTYPE_STEPCOST);
		}
		CostTab ct = null;
		if (tabName != null) 
			ct = costQuota.getCostTabByName(TABTYPE_STEPCOST, tabName);
		if (ct == null)
			ct = costQuota.getCostTabByCond(TABTYPE_STEPCOST, condSet);
		stepCost.setCostTab(cloneCostTab(ct));
		RateApplyDealer.getRateApply().applyStepCost(costQuota, stepCost, false);
	}
	/**
	 * Rebuilds the listing's table list in place, in the fixed order of the six types below. A
	 * type that neither lookup resolves gets a new empty FlatCostTab whose code is the type and
	 * whose sum code is "". The list therefore always ends with six entries. Rates are applied
	 * once, after all six are attached.
	 */
	private static void assembleSpecListing(SpecListing specListing, CostQuota costQuota, String costTabScheme) {
		List<CostTab> costTabList = specListing.getCostTabList(); 
		costTabList.clear();
		CondSet condSet = new CondSet(null, null);
		specListing.getAllCondSet(condSet);
		String spec = condSet.getCondValue("单位工程类别");
		condSet.addCond("取费模板", "", null);
		String[] CostTabs = new String[] {
			"ZLJE",
			"ZCBFWF",
			"ZYGCZGJ",
			"QT",
			"GF",
			"SpecListing",
		};
		CostTabScheme cs = null;
		if (costTabScheme != null) 
			cs = costQuota.getCostTabSchemeBySpecAndName(spec, costTabScheme);
		for (String costTabType : CostTabs) {
			CostTab costTab = null;
			// When a scheme exists, a null entry for this type or an unknown name still falls
			// through to condition matching.
			if (cs != null) 
				costTab = costQuota.getCostTabByName(costTabType, cs.getScheme().get(costTabType));
			if (costTab == null) 
				costTab = costQuota.getCostTabByCond(costTabType, condSet);
			CostTab newCostTab;
			if (costTab != null) {
				newCostTab = cloneCostTab(costTab);
			} else {
				newCostTab = new FlatCostTab();
				newCostTab.setCode(costTabType);
				newCostTab.setSumCode("");
			}
			newCostTab.setOwner(specListing);
			costTabList.add(newCostTab);
		}
		RateApplyDealer.getRateApply().applySpecListing(costQuota, specListing, false);
	}
	/**
	 * Items of any other type are left unchanged. The scheme name is not passed on for quotas.
	 */
	public static void assemble(CostItem costItem, CostQuota costQuota, String costTabScheme) {
		if (costItem instanceof Quota) {
			assembleQuotaCostTab((Quota)costItem, costQuota);
		} else if (costItem instanceof StepCost) {
			assembleStepCost((StepCost)costItem, costQuota, costTabScheme);
		} else if (costItem instanceof SpecListing) {
			assembleSpecListing((SpecListing)costItem, costQuota, costTabScheme);
		}
	}
}
