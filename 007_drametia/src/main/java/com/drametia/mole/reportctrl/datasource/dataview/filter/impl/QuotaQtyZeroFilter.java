/*
 * Reports a quota as zero-quantity when its quantity is zero and, during an audit, every audit's
 * QTY is zero too.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.NumberUtil;

public class QuotaQtyZeroFilter extends PSAbstractZeroFilter {

    @Override
    protected boolean doFilter(BaseItem item) {
        Quota quota = (Quota) item;

        // A non-zero quantity returns false without reading audit values; quantity 0 outside an
        // audit returns true.
        boolean result = NumberUtil.doubleIsZero(quota.getQty());
        if (isInAudit(item)) {
            result = result && isZeroValue(quota, "QTY");
        }
        return result;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return item instanceof Quota;
    }


    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_QUOTA_QTY";
    }

}
