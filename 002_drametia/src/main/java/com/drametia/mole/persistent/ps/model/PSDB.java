/*
 * Root of the PS data, held in plain mutable fields set through setters without validation: a
 * guid, a version, the current period name and creation date, two selection values, and the list
 * of PSItem entries. findItem is the way into that list by numeric id. The item it returns then
 * offers its own lookups for fee items and cost tabs.
 */
package com.drametia.mole.persistent.ps.model;

import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class PSDB {
    private String guid;
    private String ver;
    private List<PSItem> items;
    private String currentPeriodName;
    private String currentCreateDate;

    /**
     * Boxed Double, unlike the primitive totals in the item classes, so it stays null until a
     * value is set.
     */
    private Double selRGFZS;
    private String selRGFPolicy;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public List<PSItem> getItems() {
        return items;
    }

    public void setItems(List<PSItem> items) {
        this.items = items;
    }

    /**
     * Linear scan that returns the first item whose id equals itemId, so a later item with a
     * duplicate id is never reached. It returns null when CollectionUtil.isEmpty reports the list
     * empty or when nothing matches.
     */
    public PSItem findItem(long itemId) {
        if (CollectionUtil.isEmpty(items)) {
            return null;
        }
        for (PSItem curItem : items) {
            if (itemId == curItem.getId()) {
                return curItem;
            }
        }
        return null;
    }

    public String getCurrentPeriodName() {
        return currentPeriodName;
    }

    public void setCurrentPeriodName(String currentPeriodName) {
        this.currentPeriodName = currentPeriodName;
    }

    public String getCurrentCreateDate() {
        return currentCreateDate;
    }

    public void setCurrentCreateDate(String currentCreateDate) {
        this.currentCreateDate = currentCreateDate;
    }

    public Double getSelRGFZS() {
        return selRGFZS;
    }

    public void setSelRGFZS(Double selRGFZS) {
        this.selRGFZS = selRGFZS;
    }

    public String getSelRGFPolicy() {
        return selRGFPolicy;
    }

    public void setSelRGFPolicy(String selRGFPolicy) {
        this.selRGFPolicy = selRGFPolicy;
    }
}
