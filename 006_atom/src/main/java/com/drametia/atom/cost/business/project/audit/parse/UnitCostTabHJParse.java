/*
 * Decrease variant of the unit fee parser, chosen by matching PARAMNAME.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.support.tools.StringUtil;

public class UnitCostTabHJParse extends AbsUnitCostTabParse {

    public static final String  PARAMNAME = "单位工程费用核减";

    @Override
    public boolean canParse(String paramName) {
        return StringUtil.sameStr(PARAMNAME, paramName);
    }

    @Override
    protected boolean isParseDiff(double totalDiff) {
        // Only negative differences pass; zero is rejected.
        if (totalDiff < 0) {
            return true;
        }
        return false;
    }
}
