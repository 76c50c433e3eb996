/*
 * Reports a unit project as zero when its total is zero and, while it is in an audit, every
 * audit's TOTAL is zero too.
 */
package com.drametia.mole.reportctrl.datasource.dataview.filter.impl;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.NumberUtil;

public class UnitProjectTotalZeroFilter extends PSAbstractZeroFilter
{
    @Override
    protected boolean isNeedCls(BaseItem item)
    {
        return item instanceof UnitProject;
    }

    @Override
    protected String getFilterParamName()
    {
        return "REPORT_FILTER_UNIT_TOTAL";
    }

    @Override
    protected boolean doFilter(BaseItem item)
    {
        UnitProject unit = (UnitProject) item;
        boolean zeroTotal = NumberUtil.doubleIsZero(unit.getTotal());
        // Outside an audit only the current total counts; inside one, total 0 with an audit TOTAL
        // of 7 gives false.
        if (isInAudit(unit))
        {
            if (zeroTotal && isZeroValue(unit, "TOTAL"))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return zeroTotal;
        }
    }
}
