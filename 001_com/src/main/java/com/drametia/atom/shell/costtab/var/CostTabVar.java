/*
 * Holds one cost indicator: its own code, a second tab code, a boolean flag and an ordered list of
 * Var entries that can be added to and found by their code.
 */
package com.drametia.atom.shell.costtab.var;

import java.util.ArrayList;
import java.util.List;

// ============================================================================
//
// 成本指标
//
// ============================================================================
public class CostTabVar {
    // 成本指标编码
    private String tabVarCode;

    private String tabCode;

    private boolean isTab;

    private List<Var> vars = new ArrayList<Var>();

    public String getTabVarCode() {
        return tabVarCode;
    }

    public void setTabVarCode(String tabVarCode) {
        this.tabVarCode = tabVarCode;
    }

    public List<Var> getVars() {
        return vars;
    }

    public void setVars(List<Var> vars) {
        this.vars = vars;
    }

    /**
     * Scans the list in order and returns the first Var whose code equals varCode, or null when
     * none matches; every Var scanned must have a non-null code.
     */
    public Var getVarByCode(String varCode) {
        for (Var var : vars) {
            if (var.getVarCode().equals(varCode)) {
                return var;
            }
        }
        return null;
    }

    /**
     * Appends through getVars, so after setVars the caller's own list is the one that grows.
     */
    public void addVar(Var var) {
        this.getVars().add(var);
    }

    public boolean isTab() {
        return isTab;
    }

    public void setTab(boolean isTab) {
        this.isTab = isTab;
    }

    public String getTabCode() {
        return tabCode;
    }

    public void setTabCode(String tabCode) {
        this.tabCode = tabCode;
    }

}
