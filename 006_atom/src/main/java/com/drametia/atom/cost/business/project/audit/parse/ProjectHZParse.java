/*
 * Project conclusion for increases, chosen by matching PARAMNAME.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.support.tools.StringUtil;

/**
 * 工程核增结论
 */
public class ProjectHZParse extends AbsProjectParse {

    public static final String PARAMNAME = "工程核增结论";

    /**
     * Wires in the increase unit-project parser, which builds its own increase listing and fee
     * parsers, so the whole chain filters on one sign.
     */
    public ProjectHZParse() {
        setUnitProjectParse(new UnitProjectHZParse());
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
