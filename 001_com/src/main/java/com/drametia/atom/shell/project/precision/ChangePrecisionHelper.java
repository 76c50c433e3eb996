/*
 * Compares edited precision settings against those stored on the project and remembers whether any
 * comparison found a difference. Each check returns its own result and also sets the change flag.
 * Nothing ever clears that flag, so isChange reports whether any check run on this instance saw a
 * change.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ChangePrecisionHelper {
	private Project project;
	private boolean change;
	
	public boolean isChange() {
		return change;
	}

	public ChangePrecisionHelper(Project project) {
		this.project = project;
		change = false;
	}
	
	// 工程量精度设置是否变化
	public boolean isQtyPreRuleListChange(RuleList ruleList) {
		// A non-empty list of changed or added Qty layers counts as a change.
		if (!CollectionUtil.isEmpty(checkReCalcQty(ruleList, project.getPrecisionRules()))) {
			change = true;
			return true;
		} else {
			return false;
		}
	}

	// 综合单价精度设置是否变化
	public boolean isUnitPreRuleListChange(RuleList ruleList) {
		// The project's stored rules go in the old position, the edited rules in the new one.
		if (checkUnitReCalcQty(project.getUnitPrecisionRules(), ruleList)) {
			change = true;
			return true;
		} else {
			return false;
		}
	}

	// 清单是否使用综合单价精度的设置是否变化
	public boolean isListingQtyUsedChange(boolean listingUsedUnitPre) {
		if (listingUsedUnitPre != project.getProjectParam().isListingUsedUnitPre()) {
			change = true;
			return true;
		} else {
			return false;
		}
	}

	// 子目是否使用综合单价精度的设置是否变化
	public boolean isQuotaQtyUsedChange(boolean quotaUsedUnitPre) {
		if (quotaUsedUnitPre != project.getProjectParam().isQuotaUsedUnitPre()) {
			change = true;
			return true;
		} else {
			return false;
		}
	}

	private Rule getQtyRule(RuleList ruleList) {
		int index = ruleList.indexOf("Qty");
		if (index >= 0) {
			return ruleList.getItem(index);
		}
		return null;
	}

	// 返回Qty精度中值有变化或新增的层级名称
	private List<String> checkReCalcQty(RuleList newRuleList, RuleList oldRuleList) {
		List<String> result = new ArrayList<String>();
		// A missing list or missing Qty rule on either side yields an empty result, i.e. no
		// change.
		if (oldRuleList == null || newRuleList == null) {
			return result;
		}
		Rule oldQtyRule = this.getQtyRule(oldRuleList);
		Rule newQtyRule = this.getQtyRule(newRuleList);
		if(newQtyRule == null || oldQtyRule == null){
			return result;
		}
		// New layers are matched by code and name, and layers only in the old rule go unreported:
		// old A=2, B=3 against new A=2, B=4, C=1 gives [B, C].
		for (int i = 0; i < newQtyRule.branchSize(); i++) {
			Rule layer = newQtyRule.getBranch(i);
			int index = oldQtyRule.indexOfBranch(layer.getCode(), layer.getName());
			if (index >= 0) {
				Rule oldLayer = oldQtyRule.getBranch(index);
				if (!layer.getValue().equals(oldLayer.getValue())) {
					result.add(layer.getName());
				}
			} else {
				result.add(layer.getName());
			}
		}
		return result;
	}

	private boolean checkUnitReCalcQty(RuleList oldRuleList, RuleList newRuleList) {
		// No edited rules means no change; edited rules with none stored, or a different rule
		// count, means a change.
		if (newRuleList == null) {
			return false;
		}
		if (oldRuleList == null) {
			return true;
		}
		if (newRuleList.size() != oldRuleList.size()) {
			return true;
		}
		List<Rule> ruleItems = newRuleList.getItems();
		for (Rule rule : ruleItems) {
			// Rules are matched by name; a missing or differently valued rule ends the scan with
			// true.
			Rule oldRule = oldRuleList.findRule(rule.getName());
			if (oldRule == null || !oldRule.getValue().equals(rule.getValue())) {
				return true;
			}
		}
		return false;
	}
}
