/*
 * Decides whether a flat calculated cost item or a price-difference sum item counts as zero by its
 * total. During an audit, every audit's TOTAL must also be zero, using the helpers of
 * PSAbstractZeroFilter.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.support.tools.NumberUtil;

public class CalcCostItemZeroFilter extends PSAbstractZeroFilter
{

    @Override
    protected boolean doFilter(BaseItem item)
    {
        boolean result = false;
        if (item instanceof FlatCalcCostItem) {
            FlatCalcCostItem costItem = (FlatCalcCostItem) item;
            result = NumberUtil.doubleIsZero(costItem.getTotal());
        }
        // Not an else-if, so an item that is both types takes this total, and an item of neither
        // type keeps false.
        if (item instanceof RGPriceDiffSumItem) {
            RGPriceDiffSumItem costItem = (RGPriceDiffSumItem) item;
            result = NumberUtil.doubleIsZero(costItem.getTotal());
        }

        boolean inAudit = isInAudit(item);
        if (inAudit) {
            // The && skips reading audit values when the total is already non-zero; total 0 with
            // an audit TOTAL of 5 yields false.
            result = result && isZeroValue(item, "TOTAL");
        }

        return result;
    }

    @Override
    protected boolean isNeedCls(BaseItem item)
    {
        if (!(item instanceof FlatCalcCostItem) && !(item instanceof RGPriceDiffSumItem))
        {
            return false;
        }

        return true;
    }

    @Override
    protected String getFilterParamName()
    {
        return "REPORT_FILTER_COSTITEM_TOTAL";
    }

}
