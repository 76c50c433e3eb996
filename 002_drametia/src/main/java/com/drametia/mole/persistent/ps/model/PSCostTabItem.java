/*
 * Pairs a tab code with an hj amount; PSItem keeps a list of these and finds one by tab code
 * through findCostTabItem.
 */
package com.drametia.mole.persistent.ps.model;

public class PSCostTabItem {
    private String tabCode;
    private double hj;

    public String getTabCode() {
        return tabCode;
    }

    public void setTabCode(String tabCode) {
        this.tabCode = tabCode;
    }

    public double getHj() {
        return hj;
    }

    public void setHj(double hj) {
        this.hj = hj;
    }
}
