/*
 * Offers lookup and structural comparison helpers for rules and rule lists, plus shared key
 * constants. isRuleListEqule relies on isRuleEqule for each item, which in turn recurses through
 * the branches.
 */
package com.drametia.atom.core.costlib.rule;

import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;

public class RuleUtil {
	/**
	 * 服务方式编码为QT
	 */
	public final static String QT = "QT";

	/**
	 * 配额规则
	 * 或者配额比例，根据有无Value判断
	 */
	public final static String QUOTA = "Quota";

	/**
	 * 成本费用
	 * 或者标准比例，根据有无Value判断
	 */
	public final static String STEPCOST = "StepCost";

	/**
	 * 组件的配额规则
	 */
	public final static String COMPONENTQUOTA = "ComponentQuota";

	/**
	 * 通过名字获取规则单
	 * @param rateRules
	 * @param ruleName
	 * @return
	 */
	public static RuleList getRuleListByName(List<RuleList> rateRules, String ruleName) {
		if (ruleName == null || rateRules == null) {
			return null;
		} else {
			// Matches by prefix plus underscore: for "Quota", a list named "Quota_1" is found, but
			// lists named "Quota" or "QuotaX" are not. The first match in list order wins.
			ruleName += "_";

			RuleList rule;
			for (Iterator iterator = rateRules.iterator(); iterator.hasNext();) {
				rule = (RuleList) iterator.next();
				String name = rule.getName();
				if (name == null || !name.startsWith(ruleName)) {
					continue;
				}
				return rule;
			}
			return null;
		}
	}
	
	/**
	 * 规则是否相等
	 * @param oldRule
	 * @param newRule
	 * @return
	 */
	public static boolean isRuleEqule(Rule oldRule, Rule newRule)
	{
		if (oldRule == null || newRule == null)
		{
			return (oldRule == newRule)?true:false;
		}
		// Unlike the RuleClassificationUtil version, value is compared as well; branches are then
		// compared pairwise by index, stopping at the first mismatch.
		boolean result = ((oldRule.branchSize() == newRule.branchSize())
						&& (StringUtil.sameStr(oldRule.getCode(), newRule.getCode())))
						&& ((StringUtil.sameStr(oldRule.getName(), newRule.getName())))
						&& ((StringUtil.sameStr(oldRule.getValue(), newRule.getValue())));
		if (result)
		{
			for (int i=0; i<oldRule.branchSize(); i++)
			{
				result = isRuleEqule(oldRule.getBranch(i), newRule.getBranch(i));
				if (!result)
				{
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 规则单是否相等
	 * @param oldRules
	 * @param newRules
	 * @return
	 */
	public static boolean isRuleListEqule(RuleList oldRules, RuleList newRules)
	{
		// Two nulls are equal; exactly one null is unequal.
		if (oldRules == null || newRules == null)
		{
			return (oldRules == newRules)?true:false;
		}
		// Items are compared by position, so the same rules in a different order count as
		// different.
		boolean result = ((oldRules.size() == newRules.size())
						&& StringUtil.sameStr(oldRules.getName(), newRules.getName()))
						&& ((StringUtil.sameStr(oldRules.getVer(), newRules.getVer())));
		if (result)
		{
			for (int i=0; i<oldRules.size(); i++)
			{
				result = isRuleEqule(oldRules.getItem(i), newRules.getItem(i));
				if (!result)
				{
					break;
				}
			}
		}
		return result;
	}
}
