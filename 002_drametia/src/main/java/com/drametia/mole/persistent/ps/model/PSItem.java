/*
 * One entry of the PS data, identified by the numeric id that PSDB.findItem matches and by an
 * idPath string, and carrying a quantity, an hj value and several precomputed double totals. It
 * owns two child lists: fee items, found by code through findFeeItem, and cost tabs, found by tab
 * code through findCostTabItem. Both lookups scan their list in order, return the first match, and
 * give null when the list is empty or nothing matches. With duplicate codes, only the earliest
 * entry can be reached.
 */
package com.drametia.mole.persistent.ps.model;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class PSItem {
    private long id;
    private String idPath;
    private double qty;
    private double hj;

    private double rgJcTotal;
    private double clJcTotal;
    private double aqwmsgfJcTotal;
    private double aqwmsgf;
    private double fxhj;
    private double csqdTotal;

    private List<PSCostTabItem> costTabs;

    private List<PSFeeItem> items;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdPath() {
        return idPath;
    }

    public void setIdPath(String idPath) {
        this.idPath = idPath;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getHj() {
        return hj;
    }

    public void setHj(double hj) {
        this.hj = hj;
    }

    public List<PSFeeItem> getItems() {
        return items;
    }

    public void setItems(List<PSFeeItem> items) {
        this.items = items;
    }

    /**
     * Matches on the fee code only, via StringUtil.sameStr, and ignores the fee item's tab code.
     * Two fee items with the same code under different tabs therefore resolve to whichever comes
     * first.
     */
    public PSFeeItem findFeeItem(String code) {
        if (CollectionUtil.isEmpty(items)) {
            return null;
        }
        for (PSFeeItem curFeeItem : items) {
            if (StringUtil.sameStr(code, curFeeItem.getCode())) {
                return curFeeItem;
            }
        }
        return null;
    }

    public double getRgJcTotal() {
        return rgJcTotal;
    }

    public void setRgJcTotal(double rgJcTotal) {
        this.rgJcTotal = rgJcTotal;
    }

    public double getClJcTotal() {
        return clJcTotal;
    }

    public void setClJcTotal(double clJcTotal) {
        this.clJcTotal = clJcTotal;
    }

    public double getAqwmsgfJcTotal() {
        return aqwmsgfJcTotal;
    }

    public void setAqwmsgfJcTotal(double aqwmsgfJcTotal) {
        this.aqwmsgfJcTotal = aqwmsgfJcTotal;
    }

    public double getAqwmsgf() {
        return aqwmsgf;
    }

    public void setAqwmsgf(double aqwmsgf) {
        this.aqwmsgf = aqwmsgf;
    }

    public double getFxhj() {
        return fxhj;
    }

    public void setFxhj(double fxhj) {
        this.fxhj = fxhj;
    }

    public double getCsqdTotal() {
        return csqdTotal;
    }

    public void setCsqdTotal(double csqdTotal) {
        this.csqdTotal = csqdTotal;
    }

    public List<PSCostTabItem> getCostTabs() {
        return costTabs;
    }

    public void setCostTabs(List<PSCostTabItem> costTabs) {
        this.costTabs = costTabs;
    }

    /**
     * Same first-match scan as findFeeItem, but over costTabs and keyed on tabCode.
     */
    public PSCostTabItem findCostTabItem(String tabCode) {
        if (CollectionUtil.isEmpty(costTabs)) {
            return null;
        }
        for (PSCostTabItem costTabItem : costTabs) {
            if (StringUtil.sameStr(tabCode, costTabItem.getTabCode())) {
                return costTabItem;
            }
        }
        return null;
    }
}
