/*
 * Reads the "totalInclludeJG" flag from the project parameters, treating a null parameter object
 * as false.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IProjectParam;

public class ProjectParamUtil {
    /**
     * 是否计算甲供材料费进占总价
     */
    public static boolean includeJGRCJ(IProjectParam projParam) {
        if (projParam == null) {
            return false;
        }

        return projParam.getBoolParam("totalInclludeJG");
    }
}
