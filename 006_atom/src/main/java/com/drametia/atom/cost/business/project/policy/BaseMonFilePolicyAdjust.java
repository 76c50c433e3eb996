/*
 * Holds a base price file name together with the name of the file adjusted from it. Both values
 * are set and read through plain accessors, with no checks.
 */
package com.drametia.atom.cost.business.project.policy;

public class BaseMonFilePolicyAdjust {
    /**
     * 基价文件文件名
     */
    private String baseMonFileName;
    
    /**
     * 根据basemon调整后文件名
     */
    private String adjustMonFileName;

    public String getBaseMonFileName() {
        return baseMonFileName;
    }

    public void setBaseMonFileName(String baseMonFileName) {
        this.baseMonFileName = baseMonFileName;
    }

    public String getAdjustMonFileName() {
        return adjustMonFileName;
    }

    public void setAdjustMonFileName(String adjustMonFileName) {
        this.adjustMonFileName = adjustMonFileName;
    }
}
