package com.drametia.atom.core.costintf;

public interface ICostTabPrecisionCtrl {

    /**
     * 获取取费表中对应的合计项的精度设置
     * @param projectParam 工程参数
     * @param costTabName 取费表名称
     * @param itemCode 合计代号
     * @param isListingUsed 真清单/假清单
     * @return 对应的合计项的精度
     */
    public int getCostTabTotalPrecision(IProjectParam projectParam, String costTabName, String itemCode, boolean isListingUsed);

    /**
     * Audit counterpart of getCostTabTotalPrecision; here the last flag is isQuota rather than
     * isListingUsed.
     */
    public int getAuditCostTabTotalPrecision(IProjectParam projectParam, String costTabName, String itemCode, boolean isQuota);
}
