/*
 * Plain holder for one group of extra cost tabs read from the SL extension: a tab type, its tab
 * templates and a rule. CostTabExtendHandle passes these three values unchanged to
 * CostQuota.addExtendCostTabMgr.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;

import java.util.List;

public class CostTabManagers {

	private String costTabType;
	private List<CostTab> costTabs;
	private Rule tabRule;
	public String getCostTabType() {
		return costTabType;
	}
	public void setCostTabType(String costTabType) {
		this.costTabType = costTabType;
	}
	public List<CostTab> getCostTabs() {
		return costTabs;
	}
	public void setCostTabs(List<CostTab> costTabs) {
		this.costTabs = costTabs;
	}
	public Rule getTabRule() {
		return tabRule;
	}
	public void setTabRule(Rule tabRule) {
		this.tabRule = tabRule;
	}
	
	
}
