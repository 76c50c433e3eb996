/*
 * Edits a flat cost tab on behalf of one Quota. Before apply and moveItem do their superclass
 * work, bindCostTab stores the current cost tab on the quota, but only when the quota uses a
 * template tab.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Quota;

public class QuotaCostTabCtrl extends FlatCostTabCtrl {
    protected Quota quota;

    @Override
    public void apply() {
        bindCostTab();
        super.apply();
    }


    @Override
    public void moveItem(int curRowIndex, boolean isUpwards) {
        bindCostTab();
        super.moveItem(curRowIndex, isUpwards);
    }

    /**
     * @param flatCostTab
     *            使用的costTab
     * @param quota
     *            被设置的quotaitem
     */
    public QuotaCostTabCtrl(FlatCostTab flatCostTab, Quota quota) {
        super(flatCostTab);
        this.quota = quota;
    }

    /**
     * 将costtab放入对应的quotaitem中去
     */
    public void bindCostTab() {
        CostTab costTab = getFlatCostTab();
        if (quota != null && costTab != null) {
            // When the quota does not use a template tab, its own cost tab is left untouched; a
            // null quota or a null tab also skips binding.
            if (quota.isTemplateTab()) {
                quota.setCostTab(costTab);
            }
        }
    }

    public Quota getQuota() {
        return this.quota;
    }

}
