/*
 * Declares the accessors a fee holder offers for its cost table template, its rate rule lists, its
 * rate table and its cost table scheme name. It also declares a lookup of a single rule list by
 * name.
 */
package com.drametia.atom.cost.business.project.fee;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;

import java.util.List;

/**
 * 费用税率等
 */
public interface IFeeHolder {
    CostTab getCostTabTemplate();
    List<RuleList> getRateRules();
    public void setCostTemplate(CostTab costTab);
    public void setRateRules(List<RuleList> rateRules);
    
    public IRateTable getRateTable();
    public void setRateTable(IRateTable rateTable);

    RuleList getRuleList(String quotaRuleName);
    
    String getCostTabSchemeName();
    void setCostTabSchemeName(String schemeName);
}
