/*
 * Holds one lazily created factory that caches strategies by a string key. The key is always "S",
 * so every call returns the same SModelQuotaDefaultCostTabStrategy instance whatever the project
 * parameter.
 */
package com.drametia.atom.cost.business.costtab;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostTab;

import java.util.HashMap;
import java.util.Map;

public class FetchQuotaDefaultCostTabFactory {

    private static FetchQuotaDefaultCostTabFactory instance;

    private Map<String, IFetchQuotaDefaultCostTabStrategy> strategyMap;

    public static FetchQuotaDefaultCostTabFactory getInstance() {
        if (instance == null) {
            instance = new FetchQuotaDefaultCostTabFactory();
        }
        return instance;
    }

    private FetchQuotaDefaultCostTabFactory() {
        strategyMap = new HashMap<>();
    }

    public IFetchQuotaDefaultCostTabStrategy getCostTabStrategy(IProjectParam param) {
        String stringParam = "S";
        IFetchQuotaDefaultCostTabStrategy strategy = strategyMap.get(stringParam);
        // Every key, including unknown ones, falls through to the S-model branch, which creates
        // and caches the strategy on first use and reuses it afterwards.
        switch (stringParam) {
            case "S":
            default:
                if (strategy == null) {
                    strategy = new SModelQuotaDefaultCostTabStrategy();
                    strategyMap.put(stringParam, strategy);
                }
                break;
        }
        return strategy;
    }

    public CostTab getDefaultCostTab(IProjectParam param) {
        return null;
    }
}
