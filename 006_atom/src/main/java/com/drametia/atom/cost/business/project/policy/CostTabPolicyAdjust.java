/*
 * Holds an ordered list of CostTabPolicy adjustments and decides whether a given cost table
 * qualifies before running them. A table is skipped when it fails the name pattern, contains an
 * exclude entry, conflicts on the excludeJG flag, or has a name that marks it as a full-cost or
 * no-cost table. Apply runs the policies in list order. Undo runs them in reverse, so each policy
 * reverts the state that the later ones left.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CostTabPolicyAdjust implements Cloneable {

	private String costTabType;
	private String name;
	/**
	 * Comma-separated entries, upper-cased and matched as substrings of the table name. The name
	 * itself is not upper-cased.
	 */
	private String exclude;
	private Boolean excludeJG;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private List<CostTabPolicy> adjusts = new ArrayList<CostTabPolicy>();

	private static final String ALL_COST_FEE_TABLE="全费用";
	private static final String EXCLUEDE_COST_FEE_TABLE="不计费用";
	/**
	 * 判断表格名称是否包含全费用或不计费用，包含就不调整
	 */
	private boolean isAllCostTab(CostTab costTab){
		String costtabName = costTab.getName();
		if(StringUtil.isStringEmptyOrNull(costtabName)){
			return false;
		}
		if(costtabName.contains(ALL_COST_FEE_TABLE)||costtabName.contains(EXCLUEDE_COST_FEE_TABLE)){
			return true;
		}
		return false;
	}
	public String getCostTabType() {
		return costTabType;
	}

	public void setCostTabType(String costTabType) {
		this.costTabType = costTabType;
	}

	public List<CostTabPolicy> getAdjusts() {
		return adjusts;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {

		// super.clone shares the list, so it is replaced by a new list of cloned policies. Edits
		// on the copy then leave the original's policies alone.
		CostTabPolicyAdjust adj = (CostTabPolicyAdjust) super.clone();

		if (adjusts != null) {

			adj.adjusts = new ArrayList<CostTabPolicy>();

			for (CostTabPolicy ctp : adjusts) {

				adj.adjusts.add((CostTabPolicy) ctp.clone());

			}

			return adj;

		}

		return adj;

	}

	public void applyToCostTab(CostTab costTab, boolean undo, Boolean excludeJG) {
		// An empty name accepts any table. Otherwise the name is split on '|' and one part must
		// equal the table name.
		if (!StringUtil.isStringEmptyOrNull(name)&&!this.match(costTab.getName())) {
			return;
		}
		if (this.containExcludeName(costTab.getName())) {
			return;
		}

		// 如果单位工程excludeJG为真，表格exculdeJG为假，此时不应该调整
		if (excludeJG != null) {

			// When the caller passes a flag, a differing table-level setting skips the table:
			// caller true with table false skips. When the caller passes null, only a table set to
			// true skips.
			if (this.excludeJG != null && this.excludeJG != excludeJG) {

				return;

			}

		} else {

			if (this.excludeJG != null && this.excludeJG) {

				return;

			}

		}
		// 全费用和不计费用的表格不调整
		if(isAllCostTab(costTab)){
			return;
		}
		if (CollectionUtil.isEmpty(adjusts)) {

			return;

		}
		// 反向遍历调整器
		if (undo) {
			// Reverse order.
			for (int i = adjusts.size() - 1; i >= 0; i--) {

				CostTabPolicy adj = adjusts.get(i);

				adj.applyToCostTab(costTab, undo);

			}
			return;

		}
		// 正向遍历
		for (CostTabPolicy adj : adjusts) {

			adj.applyToCostTab(costTab, undo);

		}
	}

	private boolean match(String costTabName) {
		if (this.containExcludeName(costTabName)) {
			return false;
		}
		// "A|B" matches a table named exactly A or exactly B.
		for (String part : name.split("\\|")) {
			if (StringUtil.sameStr(part, costTabName)) {
				return true;
			}
		}
		return false;
	}

	private boolean containExcludeName(String costTabName) {
		if (StringUtil.isStringEmptyOrNull(exclude)) {
			return false;
		}
		// Exclude "ab,cd" becomes "AB" and "CD", so a table named "xAB" is excluded.
		String[] ex = exclude.toUpperCase().split(",");
		if (CollectionUtil.isEmpty(ex)) {
			return false;
		}
		for (String str : ex) {
			if (costTabName.contains(str)) {
				return true;
			}
		}
		return false;
	}

	public String getExclude() {
		return exclude;
	}

	public void setExclude(String exclude) {
		this.exclude = exclude;
	}

	public Boolean getExcludeJG() {
		return excludeJG;
	}

	public void setExcludeJG(Boolean excludeJG) {
		this.excludeJG = excludeJG;
	}

}
