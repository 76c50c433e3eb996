/*
 * Unit-project parser for decreases, chosen by matching PARAMNAME.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.support.tools.StringUtil;

/**
 * 单位工程核减
 */
public class UnitProjectHJParse extends AbsUnitProjectParse {

    public static final String PARAMNAME = "单位工程核减";

    /**
     * Creates both child parsers with the matching decrease filters, so every line under this unit
     * comes from negative differences.
     */
    public UnitProjectHJParse() {
        setGrpListingParse(new GrpListingHJParse());
        setUnitCostTabParse(new UnitCostTabHJParse());
    }

    @Override
    public boolean canParse(String paramName) {
        return StringUtil.sameStr(PARAMNAME, paramName);
    }

    @Override
    protected boolean isParseDiff(double totalDiff) {
        if (totalDiff < 0) {
            return true;
        }
        return false;
    }
}
