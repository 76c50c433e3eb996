/*
 * Holds audit base, price and total for a price-difference summary item. assignAuditData copies
 * them from an RGPriceDiffSumItem. afterCalc then either multiplies base by price (manual mode)
 * or, when auto sum is on, reads base and total from the audit value set of the item's owner's
 * owner and back-calculates the price with calcPrice. addToSummary adds the audit total to the
 * given value set under "ALL".
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;

/**
 * 价差汇总项（RGPriceDiffSumItem）的审核数据，自动汇总时会根据上级费用项的审核值集进行计算
 */

public class RGPriceDiffItemAudit extends BaseAudit {
    /* 审核基数 */
    private double auditBase;

    /* 审核单价 */
    private double auditPrice;

    /**
     * Set to true unless assignAuditData copies a false auto-calc flag from the item; it selects
     * the branch taken in afterCalc.
     */
    private boolean auditAutoSum = true;

    public RGPriceDiffItemAudit() {
        auditAutoSum = true;
    }

    public double getAuditBase() {
        return auditBase;
    }

    public void setAuditBase(double auditBase) {
        this.auditBase = auditBase;
    }

    public double getAuditPrice() {
        return auditPrice;
    }

    public void setAuditPrice(double auditPrice) {
        this.auditPrice = auditPrice;
    }

    public boolean isAuditAutoSum() {
        return auditAutoSum;
    }

    public void setAuditAutoSum(boolean auditAutoSum) {
        this.auditAutoSum = auditAutoSum;
    }


    @Override
    public void assignAuditData(CostItem auditItem) {
        // Other item types return before super runs, so nothing at all is copied for them.
        if (!(auditItem instanceof RGPriceDiffSumItem))
            return;
        super.assignAuditData(auditItem);
        RGPriceDiffSumItem rgItem = (RGPriceDiffSumItem) (auditItem);
        this.auditBase = rgItem.getBase();
        this.auditPrice = rgItem.getPrice();
        auditAutoSum = rgItem.isAutoCalcPriceDiff();
    }

    @Override
    protected int afterCalc(CostItem src, IProjectParam projParam) {
        // A non-matching source is only marked as calculated; its audit total is left unchanged.
        if (!(src instanceof RGPriceDiffSumItem)) {
            setCalced(true);
            return 0;
        }
        RGPriceDiffSumItem rgItem = (RGPriceDiffSumItem) (src);
        String prefix = rgItem.getPrefix();
        // Rounding precisions are project parameters looked up per item prefix, for example the
        // prefix followed by "PDS_PRE_BASE".
        int decBase = projParam.getIntParam(prefix + "PDS_PRE_BASE");
        int decPrice = projParam.getIntParam(prefix + "PDS_PRE_PRICE");
        int decTotal = projParam.getIntParam(prefix + "PDS_PRE_TOTAL");

        if (!auditAutoSum) {
            setAuditTotal(FuncMath.roundFloatTo(this.auditBase * this.auditPrice, decTotal));
        } else {
            // 此处，需要反算单价
            String baseTag = "JCQ_" + rgItem.getCode(); //金额基数
            String totalTag = "JCT_" + rgItem.getCode(); //合计
            // Stays null unless the owner is an RGPriceDiffSum whose own owner is a CostItem.
            IValueSet resVS = null;
            if (rgItem.getOwner() instanceof RGPriceDiffSum) {
                if (rgItem.getOwner().getOwner() instanceof CostItem) {
                    resVS = ((CostItem) (rgItem.getOwner().getOwner())).getAudit().getValueSet();
                }
            }
            this.auditBase = ValueSetUtil.getValue(baseTag, resVS);
            this.setAuditTotal(ValueSetUtil.getValue(totalTag, resVS));
            // The price is derived from the unrounded base, and only afterwards is the base
            // rounded and the total recomputed from base times price, so the three values agree.
            // Example: base 200 and total 1234.5 give a price of 6.1725 before rounding with
            // decPrice, then total = 200 times that rounded price.
            calcPrice(decPrice);
            // 重新计算total
            this.auditBase = FuncMath.roundFloatTo(this.auditBase, decBase);
            this.setAuditTotal(FuncMath.roundFloatTo(this.auditBase * this.auditPrice, decTotal));
        }
        setCalced(true);
        return 0;
    }

    /**
     * 根据审核合计与基数反算单价
     */
    public void calcPrice(int decPrice) {
        // A base within 0.000001 of zero would make the division unusable, so price and total are
        // both set to 0 instead.
        if (Math.abs(this.auditBase) < 0.000001) {
            this.auditPrice = 0;
            this.setAuditTotal(0);
        } else {
            this.auditPrice = FuncMath.roundFloatTo(this.getAuditTotal() / this.auditBase, decPrice);
        }

    }


    @Override
    public void addToSummary(IValueSet valueSet, CostItem src, IProjectParam projParam) {
        if (valueSet != null) {
            // A null value set is skipped.
            valueSet.add("ALL", this.getAuditTotal());
        }
    }
}
