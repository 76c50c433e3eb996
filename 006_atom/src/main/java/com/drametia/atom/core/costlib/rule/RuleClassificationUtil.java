/*
 * Groups the rules of several rule lists by rule code and picks out the rules shared across them.
 * getOverallRules calls genRuleClassifys, which passes each (unit type, rule lists) tuple to
 * genClassifysFromRuleList. That step fills one classification per distinct code, held in a map
 * shared across all tuples and kept in a list in first-seen order. combineRules then asks each
 * classification to combine the rules it collected. isRuleEqule is a separate structural
 * comparison that works on its own.
 */
package com.drametia.atom.core.costlib.rule;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置规则分类工具类
 *
 */
public class RuleClassificationUtil {
    /**
     * 获取包含所有费用比例配置的规则
     * @param rateRules 在该费用比例配置上计算成本的公共规则
     * @return
     */
    public static List<Rule> getOverallRules(Tuples<String, List<RuleList>> rateRules) {
        // Returns null rather than an empty list when no rule code was found at all, so callers
        // must check for null.
        List<RuleClassification> ruleClassifys = genRuleClassifys(rateRules);
        if (CollectionUtil.isEmpty(ruleClassifys)) {
            return null;
        }

        List<Rule> overallRules = new ArrayList<Rule>();
        for (RuleClassification classification : ruleClassifys) {
            List<Rule> ruleList = classification.getRuleList();
            // Only classifications whose combined list holds exactly one rule are kept; a code
            // with zero or several rules contributes nothing.
            if (CollectionUtil.isEmpty(ruleList) || ruleList.size() != 1) {
                continue;
            }

            overallRules.add(ruleList.get(0));
        }
        return overallRules;
    }

    /**
     * 获取所有费用比例配置的规则分类对象
     * @param rateRules 在该费用比例配置上计算成本的公共规则
     * @return
     */
    private static List<RuleClassification> genRuleClassifys(Tuples<String, List<RuleList>> rateRules) {
        List<RuleClassification> ruleClassifys = new ArrayList<RuleClassification>();

        // Maps each rule code to its classification across every tuple, so the same code under
        // different unit types ends up in a single classification.
        Map<String, RuleClassification> codeSet = new HashMap<String, RuleClassification>();
        for (Tuple<String, List<RuleList>> tuple : rateRules.getTuples()) {
            genClassifysFromRuleList(tuple.left(), tuple.right(), codeSet, ruleClassifys);
        }

        combineRules(ruleClassifys);

        return ruleClassifys;
    }


    /**
     * 合并所有的配置规则
     * @param ruleClassifys
     */
    private static void combineRules(List<RuleClassification> ruleClassifys) {
        if (CollectionUtil.isEmpty(ruleClassifys)) {
            return;
        }
        for (RuleClassification classification : ruleClassifys) {
            classification.combinRules();
        }
    }

    /**
     * 获取单张RuleList的所有规则分类对象
     * @param unitType
     * @param ruleLists
     * @param ruleClassifys
     */
    private static void genClassifysFromRuleList(String unitType, List<RuleList> ruleLists, Map<String, RuleClassification> codeSet,
                                                 List<RuleClassification> ruleClassifys) {
        // Tuples with a null or empty unit type, or with no rule lists, are skipped without error.
        if (StringUtil.isStringEmptyOrNull(unitType) || CollectionUtil.isEmpty(ruleLists)) {
            return;
        }


        for (RuleList ruleList : ruleLists) {
            List<Rule> items = ruleList.getItems();
            if (CollectionUtil.isEmpty(items)) {
                continue;
            }
            for (Rule rule : items) {
                // The lookup uses the exact code string, so codes that differ only in case get
                // separate classifications, unlike RuleList.indexOf.
                RuleClassification ruleClassify = codeSet.get(rule.getCode());
                if (ruleClassify == null) {
                    ruleClassify = new RuleClassification(rule.getCode(), rule.getName());
                    codeSet.put(rule.getCode(), ruleClassify);

                    ruleClassifys.add(ruleClassify);
                }

                // 复制一份规则后再加入分类
                Rule newRule = new Rule("", "");
                newRule.assign(rule);
                // Each copy is handed to the classification together with the unit type of the
                // tuple it came from.
                ruleClassify.addTmpRule(unitType, newRule);
            }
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
		// Two nulls count as equal; a null compared with a rule counts as unequal.
		if (oldRule == null || newRule == null)
		{
			return (oldRule == newRule)?true:false;
		}
		// Compares branch count, code and name only; unlike RuleUtil.isRuleEqule, the value is not
		// compared. Branches are then compared pairwise by index, recursing into each one, and the
		// first mismatch ends the loop. Example: two rules with the same code and name and
		// branches [a,b] against [a,c] match at index 0 and fail at index 1, so the result is
		// false.
		boolean result = ((oldRule.branchSize() == newRule.branchSize())
						&& (StringUtil.sameStr(oldRule.getCode(), newRule.getCode())))
						&& ((StringUtil.sameStr(oldRule.getName(), newRule.getName())));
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
}
