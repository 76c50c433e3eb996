/*
 * Decrease variant of the listing-item parser, chosen by matching PARAMNAME, that keeps only
 * negative differences.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.support.tools.StringUtil;

public class GrpListingHJParse extends AbsGrpListingParse {

    public static final String PARAMNAME = "分部清单核减";

    @Override
    protected boolean isParseDiff(double totalDiff) {
        // Zero and positive differences are rejected.
        if (totalDiff < 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canParse(String paramName) {
        return StringUtil.sameStr(PARAMNAME, paramName);
    }
}
