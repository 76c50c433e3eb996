/*
 * Unit-project parser for increases, chosen by matching PARAMNAME.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.support.tools.StringUtil;

public class UnitProjectHZParse extends AbsUnitProjectParse {

    public static final String PARAMNAME = "单位工程核增";

    /**
     * Creates both child parsers with the matching increase filters, so every line under this unit
     * comes from positive differences.
     */
    public UnitProjectHZParse() {
        setGrpListingParse(new GrpListingHZParse());
        setUnitCostTabParse(new UnitCostTabHZParse());
    }

    @Override
    public boolean canParse(String paramName) {
        return StringUtil.sameStr(PARAMNAME, paramName);
    }

    @Override
    protected boolean isParseDiff(double totalDiff) {
        if (totalDiff > 0) {
            return true;
        }
        return false;
    }
}
