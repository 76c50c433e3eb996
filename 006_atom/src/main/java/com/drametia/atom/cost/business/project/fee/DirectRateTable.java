/*
 * Keeps one rate per fee name in a HashMap, and ignores the condition argument in both lookup and
 * update.
 */
package com.drametia.atom.cost.business.project.fee;

import java.util.HashMap;
import java.util.Map;

public class DirectRateTable implements IRateTable {
    private Map<String, String> quotaRates = new HashMap<String, String>(); 

    @Override
    public void clear() {
        quotaRates.clear();
    }

    @Override
    public String getRate(String feeName, String cond) {
        return quotaRates.get(feeName);
    }

    @Override
    public void setRate(String feeName, String cond, String rate) {
        // Because cond is dropped, setRate(A, x, 1) followed by setRate(A, y, 2) leaves getRate(A,
        // x) returning 2.
        quotaRates.put(feeName, rate);
    }

    /**
     * Copies nothing in either direction; both tables stay as they are.
     */
    @Override
    public void assign(IRateTable rateTable) {
    }

}
