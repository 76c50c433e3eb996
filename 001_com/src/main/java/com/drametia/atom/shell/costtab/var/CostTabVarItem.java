/*
 * Pairs an item code and display name with a reference to the full CostTabVar it stands for.
 */
package com.drametia.atom.shell.costtab.var;

// ============================================================================
//
// 成本指标,只有指标及公式信息
//
// ============================================================================
public class CostTabVarItem {
    private String varItemCode;

    private String varItemName;

    /**
     * Null until setTabVar is called; nothing here fills it from the code.
     */
    private CostTabVar tabVar;

    public String getVarItemCode() {
        return varItemCode;
    }

    public void setVarItemCode(String varItemCode) {
        this.varItemCode = varItemCode;
    }

    public String getVarItemName() {
        return varItemName;
    }

    public void setVarItemName(String varItemName) {
        this.varItemName = varItemName;
    }

    public CostTabVar getTabVar() {
        return tabVar;
    }

    public void setTabVar(CostTabVar tabVar) {
        this.tabVar = tabVar;
    }

}
