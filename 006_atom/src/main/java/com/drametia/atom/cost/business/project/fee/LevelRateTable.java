/*
 * Stores rates in two levels, first by fee name and then by condition. The inner map is created on
 * the first set for a fee. A lookup returns null when either key is missing. assign pushes every
 * stored rate into another table through that table's setRate.
 */
package com.drametia.atom.cost.business.project.fee;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LevelRateTable implements IRateTable {
	//两级费率
    private Map<String, Map<String, String>> quotaRates = new HashMap<String, Map<String, String>>(); 

    
    @Override
    public void clear() {
        quotaRates.clear();
    }


    @Override
    public String getRate(String feeName, String cond) {
        Map<String, String> rates = quotaRates.get(feeName);
        if (rates != null) {
            return rates.get(cond);
        }
        return null;
    }

    @Override
    public void setRate(String feeName, String cond, String rate) {
        Map<String, String> rates = quotaRates.get(feeName);
        // A fee with no inner map yet gets one registered before the put, so later sets for the
        // same fee share it.
        if (rates == null) {
            rates = new HashMap<String, String>();
            quotaRates.put(feeName, rates);
        }
        rates.put(cond, rate);
    }


    @Override
    public void assign(IRateTable rateTable) {
        // Rates flow from this table into the argument, not the other way. Entries the target
        // already holds under other keys stay, and equal keys are overwritten. A null argument
        // does nothing.
        if (rateTable == null) {
            return;
        }
        if (quotaRates == null) {
            return;
        }
        Set<Map.Entry<String, Map<String, String>>> entrySet = quotaRates.entrySet();
        for (Map.Entry<String, Map<String, String>> entry : entrySet) {
            String feeName = entry.getKey();
            Map<String, String> rates = entry.getValue();
            // For example, {A: {x: 1, y: 2}} becomes two calls, setRate(A, x, 1) and setRate(A, y,
            // 2). A DirectRateTable target would end with A holding whichever of the two HashMap
            // iteration visits last.
            Set<Map.Entry<String, String>> rateSet = rates.entrySet();
            for (Map.Entry<String, String> rateEntry : rateSet) {
                rateTable.setRate(feeName, rateEntry.getKey(), rateEntry.getValue());
            }
        }
    }

}
