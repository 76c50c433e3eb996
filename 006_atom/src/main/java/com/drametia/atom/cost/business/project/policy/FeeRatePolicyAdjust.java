/*
 * Pairs a type with the replacement `Rule`. Code and coefficient are read through that rule.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.rule.Rule;

/**
 * @ClassName: FeeRatePolicyAdjust
 * @Description: 取费调整项
 */
public class FeeRatePolicyAdjust {
    private String type;
    private Rule newRule;

    public Rule getNewRule() {
        return newRule;
    }

    public void setNewRule(Rule newRule) {
        this.newRule = newRule;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRuleCode() {
        // Without a rule, the code is empty and the coefficient below is null.
        return newRule == null ? "" : newRule.getCode();
    }

    public Double getRuleCoef() {
        return newRule == null ? null : newRule.getCoef();
    }
}
