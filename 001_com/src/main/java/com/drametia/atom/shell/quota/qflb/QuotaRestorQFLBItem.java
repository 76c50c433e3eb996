package com.drametia.atom.shell.quota.qflb;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;

/**
 * @function
 * 恢复默认取费类别项
 */
public class QuotaRestorQFLBItem extends BaseItem {

    private Quota quota;
    /**
     * The default QFLB computed by BatchRestoreQFLBUtil. The wrapped quota holds the current
     * value.
     */
    private String defQFLB;

    /**
     * @return the quota
     */
    public Quota getQuota() {
        return quota;
    }

    /**
     * @param quota
     *        the quota to set
     */
    public void setQuota(Quota quota) {
        this.quota = quota;
    }

    /**
     * @return the defQFLB
     */
    public String getDefQFLB() {
        return defQFLB;
    }

    /**
     * @param defQFLB
     *        the defQFLB to set
     */
    public void setDefQFLB(String defQFLB) {
        this.defQFLB = defQFLB;
    }

    /**
     * Returns empty text when no quota is set, so the grid shows a blank cell.
     */
    public String getCurQFLB() {
        return quota == null ? "" : quota.getQFLB();
    }
    
    /**
     * Copies the default onto the quota, and does nothing when no quota is set.
     */
    public void useDefQFLB() {
        if (quota != null) {
            quota.setQFLB(defQFLB);
        }
    }
}
