/*
 * Sets every fee rate rule that matches one code to a single value across a project, then
 * re-applies that code's rate. execute first walks all rule lists, including those of spec
 * listings with their own rules, and writes the value into the matching leaf rules. It then
 * applies the code to each unit project, to each spec listing with its own rule list, and to
 * quotas when applyToQuota is set.
 */
package com.drametia.mole.feerate.service;

import java.util.List;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;

/**
 * 把工程中某一费率（按编码）统一设为一个值，并重新应用到各单位工程（及定额）
 */
public class BatchSetSingleFeeRate {

	/** 费率编码 */
	private final String code;

	/** 费率值（%） */
	private final String value;

	/** 是否同时应用到各定额 */
	private final boolean applyToQuota;

	public BatchSetSingleFeeRate(String code, String value, boolean applyToQuota) {
		this.code = code;
		this.value = value;
		this.applyToQuota = applyToQuota;
	}

	/**
	 * 设置并应用费率；工程为空时不做任何事
	 */
	public void execute(Project project) {
		if (project == null || code == null) {
			return;
		}
		List<RuleList> ruleLists = FeeRateRuleWalker.getAllRuleLists(project, true);
		FeeRateRuleWalker.visitLeaves(ruleLists, new FeeRateRuleWalker.LeafVisitor() {
			@Override
			public void visit(String topCode, Rule leaf) {
				// Matching ignores case and checks both the top-level rule's code and the leaf's
				// own code, so a code naming a branch sets every leaf under it: code "X" with top
				// rule "x" holding leaves "X1" and "X2" sets both.
				if (code.equalsIgnoreCase(topCode) || code.equalsIgnoreCase(leaf.getCode())) {
					leaf.setValue(value);
				}
			}
		});
		for (UnitProject unitProject : project.getChildrenByClass(UnitProject.class)) {
			FeeRateService.applyRateByCode(unitProject, code);
		}
		for (SpecListing specListing : project.getChildrenByClass(SpecListing.class)) {
			if (specListing.hasOwnRuleList()) {
				FeeRateService.applyRateByCode(specListing, code);
			}
		}
		if (applyToQuota) {
			FeeRateService.applyRateForQuotaByCode(project, code);
		}
	}
}
