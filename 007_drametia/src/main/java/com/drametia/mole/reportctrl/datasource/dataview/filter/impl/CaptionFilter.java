/*
 * Flags chapter captions below the top level, with no audit check.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Caption;

public class CaptionFilter extends AbstractZeroFilter {


    @Override
    protected boolean doFilter(BaseItem item) {
        // An item that is not a Caption throws ClassCastException here, and isNeedCls admits only
        // captions. Level 2 returns true, level 0 false.
        Caption caption = (Caption) item;
        if (caption.getLevel() != 0) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isNeedCls(BaseItem item) {
        return item instanceof Caption;
    }

    @Override
    protected String getFilterParamName() {
        return "REPORT_FILTER_CHAPTER";
    }
}
