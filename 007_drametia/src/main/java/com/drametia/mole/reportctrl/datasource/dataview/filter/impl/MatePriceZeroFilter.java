/*
 * Reports a material as zero-priced when its market price is zero and, during an audit, every
 * audit's PRICE is zero.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.support.tools.NumberUtil;

public class MatePriceZeroFilter extends PSAbstractZeroFilter {

    @Override
    protected boolean doFilter(BaseItem item) {
        Material material = (Material) item;

        boolean result = NumberUtil.doubleIsZero(material.getMarketPrice());
        if (isInAudit(item)) {
            // The current value is the market price, but audit values come from the field PRICE;
            // market price 0 with an audit PRICE of 4 yields false.
            result = result && isZeroValue(material, "PRICE");
        }
        return result;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return item instanceof Material;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_MATERIAL_PRICE";
    }

}
