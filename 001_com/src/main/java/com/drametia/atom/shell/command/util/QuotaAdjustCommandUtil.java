/*
 * Backs up a quota's adjust list and coefficient adjust by cloning them at construction, and
 * writes fresh clones back on demand. doQuotaAdjust restores the backups and then recomputes with
 * doAdjust. Instead of throwing, it returns a failed Result carrying the exception message.
 * recycleAdjNo compares the current adjust number with the backed-up one and has the quota recycle
 * it when it has grown.
 */
package com.drametia.atom.shell.command.util;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.listing.QuotaCoefAdjust;
import com.drametia.basic.ui.command.Result;

public class QuotaAdjustCommandUtil {
    protected Quota quota;
    protected QuotaAdjustList origQuotaAdjList;
    protected QuotaCoefAdjust origQuotaCoefAdj;

    public QuotaAdjustCommandUtil(Quota quota) {
        this.quota = quota;
        backup();
    }

    /**
     * A failed clone leaves that backup null, and a later restore then sets the field to null.
     */
    private void backup() {
        try {
            QuotaAdjustList adjustList = quota.getQuotaAdjustList();
            if (adjustList != null) {
                origQuotaAdjList = adjustList.clone();
            }

            QuotaCoefAdjust coefAdjust = quota.getQuotaCoefAdjust();
            if (coefAdjust != null) {
                origQuotaCoefAdj = coefAdjust.clone();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 还原到备份之时的状态
     */
    public void restoreQuotaAdjust() throws CloneNotSupportedException {
        // Fresh clones keep the backups untouched, so restore can run repeatedly; a null backup
        // clears the field.
        quota.setQuotaAdjustList(cloneQuotaAdjustList());
        quota.setQuotaCoefAdjust(cloneCoefAdjust());
    }

    /**
     * Recycling must come first, because the restore inside doQuotaAdjust replaces the list whose
     * number is compared.
     */
    public Result recycleAdjNoNDoQuotaAdjust() {
        recycleAdjNo();
        return doQuotaAdjust();
    }

    public Result doQuotaAdjust() {
        try {
            restoreQuotaAdjust();
            quota.doAdjust();
        } catch (BusinessException e) {
            e.printStackTrace();
            return Result.fail(e.getMessage());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return Result.fail(e.getMessage());
        }
        return Result.ok();
    }

    /**
     * 回收 修订编号
     */
    public void recycleAdjNo() {
        QuotaAdjustList quotaAdjustList = quota.getQuotaAdjustList();
        // With a backed-up number of 3, a current number of 5 triggers recyleAdjNo, while 3 or no
        // current list does nothing. With no backup the base is 0.
        if (quotaAdjustList != null && quotaAdjustList.getAdjustNo() > getAdjustNo()) {
            quota.recyleAdjNo();
        }
    }

    /**
     * 获取开始记录调整信息时的调整编号
     *
     * @return 开始记录调整信息时的调整编号
     */
    private int getAdjustNo() {
        if (origQuotaAdjList == null) {
            return 0;
        }
        return origQuotaAdjList.getAdjustNo();
    }

    private QuotaAdjustList cloneQuotaAdjustList() throws CloneNotSupportedException {
        if (origQuotaAdjList == null) {
            return null;
        }

        return origQuotaAdjList.clone();
    }

    private QuotaCoefAdjust cloneCoefAdjust() throws CloneNotSupportedException {
        if (origQuotaCoefAdj == null) {
            return null;
        }

        return origQuotaCoefAdj.clone();
    }

    public Quota getQuota() {
        return quota;
    }

    public QuotaAdjustList getOrigQuotaAdjList() {
        return origQuotaAdjList;
    }
}
