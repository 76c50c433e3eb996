/*
 * Keeps one shared factory, created on first use, that picks an IQuotaCostTabTempStrategy and
 * passes filtering and name mapping on to it. The selection key is fixed to "S", so param never
 * changes the choice. Every call therefore goes to SModelGetCostTabTempNameStrategy, which is
 * created once and then reused from map.
 */
package com.drametia.atom.cost.extend.template;

import com.drametia.atom.core.costintf.IProjectParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模板定额文件策略工厂
 */
public class QuotaCostTabTmpStrategyFactory {

    /**
     * Strategies cached by mode key; only "S" is ever stored.
     */
    private Map<String, IQuotaCostTabTempStrategy> map = new HashMap<>();

    private static QuotaCostTabTmpStrategyFactory instance;

    public static QuotaCostTabTmpStrategyFactory getInstance() {
        if (instance == null) {
            instance = new QuotaCostTabTmpStrategyFactory();
        }
        return instance;
    }

    private QuotaCostTabTmpStrategyFactory() {
    }

    public List<String> filterQuotaCostTempNames(IProjectParam param, List<String> names) {
        return getStrategy(param).filterCostTabTempName(param, names);
    }

    private IQuotaCostTabTempStrategy getStrategy(IProjectParam param) {
        String calcModel = "S";
        // The first call finds nothing and builds the S strategy; later calls get the same
        // instance back.
        IQuotaCostTabTempStrategy strategy = map.get(calcModel);
        if (strategy == null) {
            strategy = new SModelGetCostTabTempNameStrategy();
        }
        map.put(calcModel, strategy);
        return strategy;
    }

    public String getQuotaCostTempName(IProjectParam param, String name) {
        IQuotaCostTabTempStrategy strategy = getStrategy(param);
        return strategy.getCostTabTempName(param, name);
    }

}
