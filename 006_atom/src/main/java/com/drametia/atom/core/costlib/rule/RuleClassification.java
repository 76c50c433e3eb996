/*
 * Gathers the rules found for one condition code across several unit types and merges them into
 * ruleList. addTmpRule stores every (unitType, rule) pair and counts how many distinct rules
 * arrived, using RuleUtil.isRuleEqule. combinRules then appends a single copied rule if all of
 * them were equal, or one rule per pair, named by its unit type, otherwise. combinRules needs at
 * least one earlier addTmpRule, because ruleTuples is created only inside hasSameRule.
 */
package com.drametia.atom.core.costlib.rule;

import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

public class RuleClassification {

    private String code;
    private String name;
    private List<Rule> ruleList;
    private transient Tuples<String, Rule> ruleTuples;
    /**
     * Number of distinct rules added so far; a rule equal to one already stored does not raise it.
     */
    private transient int count = 0;

    public RuleClassification(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<Rule> getRuleList() {
        return ruleList;
    }

    public void setRuleLists(List<Rule> ruleList) {
        this.ruleList = ruleList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }




    /**
     * @param unitType 工程工程类型
     * @param rule     到equform table 到rule
     *                 <p>
     *                 进行rule分类整理
     */
    public void addTmpRule(String unitType, Rule rule) {
        // The first call creates ruleTuples and counts 1; a duplicate rule is still stored even
        // though it is not counted.
        if (!hasSameRule(unitType, rule)) {
            count++;
        }

        ruleTuples.add(unitType, rule);

    }


    /**
     * 遍历原始精炼数据，进行参数整合
     */
    public void combinRules() {
        Rule rule;
        // Appends to any existing list, so calling this twice adds the rules twice.
        if (null == ruleList) {
            ruleList = new ArrayList<>();
        }
        // Example: adding (A, r1) and then (B, r2) with r2 equal to r1 gives count 1 and one rule;
        // with r2 different, count is 2 and two rules named A and B are added.
        if (count == 1) {
            Rule right = ruleTuples.get(0).right();
            rule = new Rule(code, name);
            // assign overwrites code and name with the stored rule's own, so this single entry
            // ends up with the source's code and name.
            rule.assign(right);
            ruleList.add(rule);
        } else {
            // Every stored pair, duplicates included, becomes its own rule.
            for (Tuple<String, Rule> tuple : ruleTuples.getTuples()) {
                rule = new Rule(code, tuple.left());
                rule.assign(tuple.right());
                // Restores the class code and the unit-type name that assign just overwrote.
                rule.setCode(code);
                rule.setName(tuple.left());
                ruleList.add(rule);
            }
        }
    }


    /**
     * @param unitType 工程工程类型
     * @param rule     待处理的rule
     * @return 是否存在相同的条件
     * <p>
     * 原始的condition节点缺陷确定性
     * 在dataitme配置中，原始的condition为条件配置过程中从来自其中一个子节点串串连起向tree根
     * 生成一序列condition信息，所以一个数据项目配置的多个公式就有可能存在相同的condition
     */
    private boolean hasSameRule(String unitType, Rule rule) {
        if (ruleTuples == null) {
            ruleTuples = Tuples.create();
            return false;
        }

        for (Tuple<String, Rule> tuple : ruleTuples.getTuples()) {
            Rule value = tuple.right();
            if (RuleUtil.isRuleEqule(rule, value)) {
                return true;
            }
        }
        return false;
    }
}
