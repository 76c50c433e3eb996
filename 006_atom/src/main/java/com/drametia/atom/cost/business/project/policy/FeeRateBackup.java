/*
 * Holds, for one type, rules keyed by string from before a fee-rate change (`oldRuleMap`) and
 * after it (`newRuleMap`). Both maps are created empty, and `getRuleMap` picks one by flag.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.rule.Rule;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: FeeRateBackup
 * @Description: 取费文件之前的备份
 */
public class FeeRateBackup {
    private String type;

    private Map<String, Rule> oldRuleMap;
    
    private Map<String, Rule> newRuleMap;
    
    public FeeRateBackup() {
        this.oldRuleMap = new HashMap<String, Rule>();
        this.newRuleMap = new HashMap<String, Rule>();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Rule> getOldRuleMap() {
        return oldRuleMap;
    }

    public Map<String, Rule> getNewRuleMap() {
        return newRuleMap;
    }
    
    /**
     * Passing true gives the rules from before the change, and false gives the rules after it.
     */
    public Map<String, Rule> getRuleMap(boolean useOld) {
        return useOld ? oldRuleMap : newRuleMap;
    }
    
    
}
