/*
 * Project conclusion for decreases, chosen by matching PARAMNAME.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.support.tools.StringUtil;

/**
 * 工程核减结论
 */
public class ProjectHJParse extends AbsProjectParse {

    public static final String PARAMNAME = "工程核减结论";

    /**
     * Wires in the decrease unit-project parser, which builds its own decrease listing and fee
     * parsers, so the whole chain filters on one sign.
     */
    public ProjectHJParse() {
        setUnitProjectParse(new UnitProjectHJParse());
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
