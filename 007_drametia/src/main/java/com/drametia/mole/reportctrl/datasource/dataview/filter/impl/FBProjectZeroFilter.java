/*
 * Judges level-0 captions, group listings and step costs as zero by their totals. During an audit,
 * every audit's TOTAL must also be zero.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.support.tools.NumberUtil;

public class FBProjectZeroFilter extends PSAbstractZeroFilter {

    @Override
    protected boolean isNeedCls(BaseItem item) {
        // Only level-0 captions are admitted; any other caption level returns false.
        if (item instanceof Caption) {
            if (((Caption) item).getLevel() == 0) {
                return true;
            } else {
                return false;
            }
        } else if (item instanceof GrpListing || item instanceof StepCost) {
            return true;
        }

        return false;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_SPECLISTING_TOTAL";
    }

    @Override
    protected boolean doFilter(BaseItem item) {
        CostItem cItem = null;
        boolean zeroTotal = false;
        // StepCost is tested before CostItem, so a step cost uses its listing total even if it is
        // also a CostItem. An item of neither type leaves zeroTotal false and is never reported
        // zero.
        if (item instanceof StepCost) {
            StepCost stepCost = (StepCost) item;
            zeroTotal = NumberUtil.doubleIsZero(stepCost.getStepCostListingTotal());
        } else if (item instanceof CostItem) {
            cItem = (CostItem) item;
            zeroTotal = NumberUtil.doubleIsZero(cItem.getTotal());
        }

        if (this.isInAudit(item)) {
            // Total 0 with every audit TOTAL 0 gives true; one non-zero audit value gives false.
            if (zeroTotal && this.isZeroValue(item, "TOTAL")) {
                return true;
            } else {
                return false;
            }
        } else {
            return zeroTotal;
        }
    }
}
