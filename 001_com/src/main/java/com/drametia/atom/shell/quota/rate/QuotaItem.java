/*
 * Wraps one quota as a tree parent row whose children are its default-rate items, exposing the
 * quota's code, name and QFLB to the grid.
 */
package com.drametia.atom.shell.quota.rate;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;

public class QuotaItem extends BaseItem {
    private Quota quota;

    public QuotaItem(Quota quota) {
        this.quota = quota;
    }

    public Quota getQuota() {
        return quota;
    }

    public String getCode() {
        return quota.getCode();
    }

    public String getName() {
        return quota.getName();
    }

    public String getQFLB() {
        return quota.getQFLB();
    }

    /**
     * Selecting or clearing the quota row gives every child the same state, so one click marks all
     * its rates.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (hasChildren()) {
            for (BaseItem bi : getChildren()) {
                bi.setSelected(selected);
            }
        }
    }

}
