/*
 * Batch-changes the quantity ratio of listings and quotas, and undoes it by restoring recorded
 * values. The constructor decides which items are affected and stores each one with its current
 * getQtySumRatio in tuples. That covers every listing when applyToListing is set, each followed by
 * its eligible child quotas when ratio syncing is allowed. It then adds each directly chosen quota
 * that has no referenced quantity item and is not auto-summed. execute rewrites the ratio of every
 * stored item and undo writes the stored values back, both ticking progress once per tuple, so
 * both work counts equal the tuple count.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.shell.command.item.ApplyQtyCoefItem;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;

/**
 * 修改工程量系数命令
 */
public class ApplyQtyCoefCommand extends UndoableCommand implements IProgressCommand {

    private boolean applyToListing;

    private boolean applyToQuota;

    private double value; // 调整的系数

    /**
     * When false, value is assigned as the ratio; when true, isMul picks whether value multiplies
     * or divides the item's getSumRatio.
     */
    private boolean mulCoef = true; // 是否按系数乘除（否则直接设置为该系数）

    private List<Listing> listings;

    private List<Quota> quotas;

    /**
     * Each affected item paired with the quantity ratio it had when the command was built; execute
     * and undo walk only this, not listings or quotas.
     */
    private Tuples<CostItem, Double> tuples = Tuples.create();

    /** 执行进展管理器 */
    private IProgressTool progressTool;

    private String description;

    /** 是否同步调整清单下的定额工程量系数 */
    private boolean allowSync = false;

    /** 同步调整时是否包括非同单位的定额 */
    private boolean allowSyncDifUnit = false;

    /** 乘（true）还是除（false）系数 */
    private boolean isMul = true;

    public ApplyQtyCoefCommand(ApplyQtyCoefItem item) {
        this.applyToListing = item.isApplyToListing();
        this.applyToQuota = item.isApplyToQuota();
        this.listings = item.getListings();
        this.quotas = item.getQuotas();
        this.value = item.getValue();
        this.progressTool = item.getProgressTool();
        this.mulCoef = item.isMulCoef();
        this.isMul = item.isMul();
        // Both sync settings are read once here, so later changes to them do not alter the item
        // set of a command already built.
        this.allowSync = CostItemUtil.isAllowAdjustQtyByRatio();
        this.allowSyncDifUnit = CostItemUtil.isAdjDifUnitQuotaQty();
        if (applyToListing && !CollectionUtil.isEmpty(listings)) {
            for (Listing listing : listings) {
                // The snapshot is taken before backSyncQuotas adds the listing's children, which
                // keeps each listing ahead of its own quotas in tuples.
                this.tuples.add(listing, listing.getQtySumRatio());
                // 是否应用到关联定额
                backSyncQuotas(listing);
            }
        }

        if (applyToQuota && !CollectionUtil.isEmpty(quotas)) {
            for (Quota quota : quotas) {
                if (!quota.hasRefQtyItem() && !quota.isAutoSum()) {
                    this.tuples.add(quota, quota.getQtySumRatio());
                }

            }
        }
        // Example: with listing and quota both on, mulCoef and isMul true and value 1.5, this
        // gives "批量调整清单定额的工程量乘系数为[1.5]"; with mulCoef false the 乘 or 除 word is left out.
        StringBuffer sb = new StringBuffer();
        sb.append("批量调整");
        if (applyToListing) {
            sb.append("清单");
        }
        if (applyToQuota) {
            sb.append("定额");
        }
        sb.append("的工程量");
        if (mulCoef) {
            if (this.isMul) {
                sb.append("乘");
            }
            else {
                sb.append("除");
            }
        }
        sb.append("系数为[");
        sb.append(this.value).append("]");
        this.description = sb.toString();
    }

    private void backSyncQuotas(Listing listing) {
        // Without the sync setting no child quota is recorded, so execute changes only the listing
        // itself.
        if (!allowSync) {
            return;
        }

        // 取出关联的定额列表
        List<Quota> children = listing.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (Quota quota : children) {
            // Children with referenced quantity items, QDL quantity items or auto-sum are never
            // synced; this filter also tests hasQDLQtyItem, which the one for directly chosen
            // quotas does not.
            if (quota.hasRefQtyItem() || quota.hasQDLQtyItem() || quota.isAutoSum()) {
                continue;
            }
            if (!this.allowSyncDifUnit) {
                // Unless different units are allowed, only quotas that UnitSyncUtil reports as
                // sharing the listing's unit are recorded.
                if (UnitSyncUtil.isSameUnit(listing, quota)) {
                    this.tuples.add(quota, quota.getQtySumRatio());
                }
            }
            else { // 不判断单位
                this.tuples.add(quota, quota.getQtySumRatio());
            }
        }

    }

    @Override
    public Result execute() {
        this.applyCoefToCostItem();
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public Result undo() {
        // 清单和定额分别恢复原有系数
        for (Iterator iterator = tuples.iterator(); iterator.hasNext();) {
            // The raw iterator needs this unchecked cast; each restored value is the ratio
            // captured in the constructor, not the one execute replaced.
            Tuple<CostItem, Double> tuple = (Tuple<CostItem, Double>) iterator.next();
            CostItem costItem = tuple.left();
            if (costItem instanceof Listing) {
                ((Listing) costItem).setQtySumRatio(tuple.right());
            }
            else if (costItem instanceof Quota) {
                ((Quota) costItem).setQtySumRatio(tuple.right());
            }
            this.progressTool.updateProgress(1);
        }
        return Result.ok();
    }

    /**
     * Works from the listings field directly rather than from tuples. It multiplies value by
     * getSumRatio when mulCoef is set, otherwise assigns value, ticking once per listing.
     */
    private void applyCoefToListing() {
        for (Listing listing : this.listings) {
            if (this.mulCoef) {
                listing.setQtySumRatio(this.value * listing.getSumRatio());
            }
            else {
                listing.setQtySumRatio(this.value);
            }
            this.progressTool.updateProgress(1);
        }
    }

    private void applyCoefToCostItem() {
        for (Iterator iterator = tuples.iterator(); iterator.hasNext();) {
            Tuple<CostItem, Double> tuple = (Tuple<CostItem, Double>) iterator.next();
            CostItem costItem = tuple.left();
            if (costItem instanceof Listing) {
                Listing listing = (Listing) costItem;
                // Example with getSumRatio 2.0 and value 4: multiply gives 8.0, divide gives 0.5
                // and assign gives 4.0. A zero value under divide gives an infinite or NaN double
                // rather than an exception.
                if (this.mulCoef) {
                    if (this.isMul) {
                        listing.setQtySumRatio(this.value * listing.getSumRatio());
                    }
                    else {
                        listing.setQtySumRatio(listing.getSumRatio() / this.value);
                    }
                }
                else {
                    listing.setQtySumRatio(this.value);
                }
            }
            else if (costItem instanceof Quota) {
                Quota quota = (Quota) costItem;
                if (this.mulCoef) {
                    if (this.isMul) {
                        quota.setQtySumRatio(this.value * quota.getSumRatio());
                    }
                    else {
                        quota.setQtySumRatio(quota.getSumRatio() / this.value);
                    }
                }
                else {
                    quota.setQtySumRatio(this.value);
                }
            }
            this.progressTool.updateProgress(1);
        }

    }

    /**
     * Same pattern as applyCoefToListing, run over the quotas field with no eligibility filter.
     */
    private void applyCoefToQuota() {
        for (Quota quota : this.quotas) {
            if (this.mulCoef) {
                quota.setQtySumRatio(this.value * quota.getSumRatio());
            }
            else {
                quota.setQtySumRatio(this.value);

            }
            this.progressTool.updateProgress(1);
        }
    }

    public String getRedoTaskName() {
        return "批量调整工程量系数中…";
    }

    public int getRedoWorkCount() {
        return this.tuples.size();
    }

    public String getUndoTaskName() {
        return "撤销批量调整工程量系数中…";
    }

    public int getUndoWorkCount() {
        return this.tuples.size();
    }

    @Override
    public void setProgressTool(IProgressTool tool) {
        this.progressTool = tool;
    }

}
