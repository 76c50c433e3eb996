/*
 * Reports a listing as zero-quantity when its quantity is zero and, during an audit, every audit's
 * QTY is zero too.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.NumberUtil;

public class ListingQtyZeroFilter extends PSAbstractZeroFilter {


    @Override
    protected boolean doFilter(BaseItem item) {
        Listing listing = (Listing) item;

        // Audit values are read only when the quantity is already zero; quantity 0 with all audit
        // QTY values 0 yields true.
        boolean result = NumberUtil.doubleIsZero(listing.getQty());
        if (this.isInAudit(item)) {
            result = result && isZeroValue(item, "QTY");
        }
        return result;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return item instanceof Listing;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_LISTING_QTY";
    }
}
