/*
 * Second-level project kinds an adjustment item can be tagged with through TZXM's secType field.
 */
package com.drametia.atom.cost.business.project.extend.tz;

public enum GCTZSecondProjectType {

    /**
     * 工程总造价
     */
    PROJECT,

    /**
     * 子工程
     */
    SUBPROJECT,

    /**
     * 单位汇总
     */
    COMMON_UNIT,

    /**
     * 特殊的单位工程
     */
    UNITPROJECT,

    /**
     * 单位的其他费用清单
     */
    SPECLISTING,

    /**
     * 单位调整
     */
    CAPTION
}
