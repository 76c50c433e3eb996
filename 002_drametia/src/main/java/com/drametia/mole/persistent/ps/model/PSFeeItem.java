/*
 * Holds one fee line of a PSItem: a tab code, a fee code and an hj amount. PSItem.findFeeItem
 * looks these up by code alone, not by tab code.
 */
package com.drametia.mole.persistent.ps.model;

public class PSFeeItem {
    private String tabCode;
    private String code;
    private double hj;

    public String getTabCode() {
        return tabCode;
    }

    public void setTabCode(String tabCode) {
        this.tabCode = tabCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getHj() {
        return hj;
    }

    public void setHj(double hj) {
        this.hj = hj;
    }
}
