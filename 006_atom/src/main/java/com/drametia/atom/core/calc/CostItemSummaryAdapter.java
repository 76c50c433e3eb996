/*
 * Keeps one process-wide pair of maps from CostItem classes to the AbstractSummary rules that
 * summarise them, one for explicit rules and one for fallbacks. Callers register rules first and
 * then look them up by class, with the explicit map taking precedence.
 */
package com.drametia.atom.core.calc;

import com.drametia.atom.core.costlib.costitem.CostItem;

import java.util.HashMap;
import java.util.Map;

public class CostItemSummaryAdapter {

    private Map<Class<? extends CostItem>,AbstractSummary> costItemSummarys = new HashMap<>();
    private Map<Class<? extends CostItem>,AbstractSummary> defaultCostItemSummarys = new HashMap<>();

    private static CostItemSummaryAdapter instance = null;

    private CostItemSummaryAdapter(){

    }

    public static synchronized CostItemSummaryAdapter getInstance() {
        if (instance == null) {
            instance = new CostItemSummaryAdapter();
        }
        return instance;
    }

    public void registerCostItemSummary (Class<? extends CostItem> classType, AbstractSummary summary) {
        costItemSummarys.put(classType,summary);
    }

    // 注册默认的summary，当 costItemSummarys 获取不到时，使用此默认规则
    public void registerDefaultCostItemSummary (Class<? extends CostItem> classType, AbstractSummary summary) {
        defaultCostItemSummarys.put(classType,summary);
    }

    /**
     * Lookup uses the exact class as the key, so a subclass without its own entry finds nothing.
     * Null comes back when neither map has the class, and registering the same class again
     * replaces the earlier rule.
     */
    public AbstractSummary getCostItemSummary (Class<? extends CostItem> classType){
        AbstractSummary summary = costItemSummarys.get(classType);
        if (summary == null) {
            summary = defaultCostItemSummarys.get(classType);
        }
        return summary;
    }

}
