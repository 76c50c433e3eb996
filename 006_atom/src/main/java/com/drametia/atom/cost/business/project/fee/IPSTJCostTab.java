/*
 * Declares two lookups used for statistics. One builds a cost table from a rule list key, a quota
 * query and a model table. The other yields a string and double pair for one cost item.
 */
package com.drametia.atom.cost.business.project.fee;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.support.tuple.Tuples;

/**
 * PS统计时使用的费用模板
 */
public interface IPSTJCostTab {
    /**
     * 获得统计用的费用模板
     */
    public CostTab getTJCostTab(String ruleListKey, String quotaQuery, CostTab modelTaxCostTab);

    public Tuples<String, Double> getTJJC(CostItem ps, IProjectParam inputParam, String ruleListKey, CostTab exchangeTab);
}
