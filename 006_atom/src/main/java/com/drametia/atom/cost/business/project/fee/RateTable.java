/*
 * Holds rates keyed by fee name and then by condition, the same two-level layout as
 * LevelRateTable. getRate yields null if either the fee or the condition is absent.
 */
package com.drametia.atom.cost.business.project.fee;

import java.util.HashMap;
import java.util.Map;

public class RateTable implements IRateTable {
	//两级费率
    private Map<String, Map<String, String>> quotaRates = new HashMap<String, Map<String, String>>(); 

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
        // A null inner map means the fee has no rates yet, so one is created and registered before
        // the put.
        Map<String, String> rates = quotaRates.get(feeName);
        if (rates == null) {
            rates = new HashMap<String, String>();
            quotaRates.put(feeName, rates);
        }
        rates.put(cond, rate);
    }

    @Override
    public void clear() {
        quotaRates.clear();
    }

    /**
     * Unlike LevelRateTable.assign, nothing is copied, and both this table and the argument are
     * left unchanged.
     */
    @Override
    public void assign(IRateTable rateTable) {
        
    }

}
