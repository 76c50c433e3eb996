/*
 * Collects the fee rate rule lists kept at project, unit project and spec listing level, walks
 * their leaf rules for a visitor, and re-applies rates after rules change. getAllRuleLists builds
 * on getProjectRuleLists. visitLeaves hands each leaf to a caller's LeafVisitor together with the
 * code of the top-level rule it sits under. reapplyRates is a separate step that pushes rule
 * values back into rate tables, cost tabs and, optionally, quotas.
 */
package com.drametia.mole.feerate.service;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/**
 * 工程中各处费率规则的遍历与重新应用，供批量设置费率的服务共用
 */
abstract class FeeRateRuleWalker {

	/**
	 * 工程级的费率规则：费用定额的与工程的
	 */
	static List<RuleList> getProjectRuleLists(Project project) {
		// A fresh list is returned, so getAllRuleLists can append to it; the cost quota rules come
		// first, then the project's tuples in iteration order.
		List<RuleList> result = new ArrayList<RuleList>();
		CostQuota costQuota = project.getCostQuota();
		if (costQuota != null && costQuota.getAllRateRules() != null) {
			result.addAll(costQuota.getAllRateRules());
		}
		Tuples<String, List<RuleList>> tuples = project.getRateRuleTuples();
		if (tuples != null) {
			for (Tuple<String, List<RuleList>> tuple : tuples) {
				if (tuple.right() != null) {
					result.addAll(tuple.right());
				}
			}
		}
		return result;
	}

	/**
	 * 工程中所有的费率规则：工程级、各单位工程，以及（withOwnSpec 时）独立取费的分部
	 */
	static List<RuleList> getAllRuleLists(Project project, boolean withOwnSpec) {
		// Unit project rules are appended next, then, when withOwnSpec is set, those of spec
		// listings that have their own rule list; null rule collections are skipped.
		List<RuleList> result = getProjectRuleLists(project);
		for (UnitProject unitProject : project.getChildrenByClass(UnitProject.class)) {
			if (unitProject.getRateRules() != null) {
				result.addAll(unitProject.getRateRules());
			}
		}
		if (withOwnSpec) {
			for (SpecListing specListing : project.getChildrenByClass(SpecListing.class)) {
				if (specListing.hasOwnRuleList() && specListing.getRateRules() != null) {
					result.addAll(specListing.getRateRules());
				}
			}
		}
		return result;
	}

	/**
	 * 末级规则（没有分支的规则），顶层规则的编码随之传下
	 */
	interface LeafVisitor {
		void visit(String topCode, Rule leaf);
	}

	static void visitLeaves(List<RuleList> ruleLists, LeafVisitor visitor) {
		for (RuleList ruleList : ruleLists) {
			if (ruleList == null || ruleList.getItems() == null) {
				continue;
			}
			for (Rule rule : ruleList.getItems()) {
				// Each top-level rule's own code becomes the topCode for every leaf beneath it.
				visitLeaves(rule.getCode(), rule, visitor);
			}
		}
	}

	private static void visitLeaves(String topCode, Rule rule, LeafVisitor visitor) {
		if (rule == null) {
			return;
		}
		List<Rule> items = rule.getItems();
		// A rule with no items is a leaf, so a top-level rule with none is visited with its own
		// code as topCode; top "A" over branch "B" with leaves "C" and "D" gives visit("A", C) and
		// visit("A", D).
		if (items == null || items.isEmpty()) {
			visitor.visit(topCode, rule);
			return;
		}
		for (Rule item : items) {
			visitLeaves(topCode, item, visitor);
		}
	}

	/**
	 * 按新的规则重新应用费率：各单位工程、（withOwnSpec 时）独立取费的分部，dealOwnerQuota 时还有各定额
	 */
	static void reapplyRates(Project project, boolean remainUserRate, boolean withOwnSpec, boolean dealOwnerQuota) {
		CostQuota costQuota = project.getCostQuota();
		for (UnitProject unitProject : project.getChildrenByClass(UnitProject.class)) {
			// The rate table is replaced with a new empty one before applyRates, so applying
			// starts from an empty table; the down and then up notifications come after the cost
			// tab template has been applied.
			unitProject.setRateTable(new LevelRateTable());
			FeeRateService.applyRates(unitProject, remainUserRate);
			RateApplyDealer.getRateApply().applyToTemplateCostTab(costQuota, unitProject, unitProject.getCostTabTemplate(), remainUserRate);
			unitProject.calcNotify(unitProject, IMessage.MsgType.DOWNMSG_TYPE);
			unitProject.calcNotify(unitProject, IMessage.MsgType.UPMSG_TYPE);
		}
		if (withOwnSpec) {
			for (SpecListing specListing : project.getChildrenByClass(SpecListing.class)) {
				if (!specListing.hasOwnRuleList()) {
					continue;
				}
				specListing.setRateTable(new LevelRateTable());
				FeeRateService.applyRates(specListing, remainUserRate);
				RateApplyDealer.getRateApply().applyToTemplateCostTab(costQuota, specListing, specListing.getCostTabTemplate(), remainUserRate);
				specListing.calcNotify(specListing, IMessage.MsgType.DOWNMSG_TYPE);
				specListing.calcNotify(specListing, IMessage.MsgType.UPMSG_TYPE);
			}
		}
		if (dealOwnerQuota) {
			FeeRateService.applyRateForQuota(project, remainUserRate);
		}
	}
}
