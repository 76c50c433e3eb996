package com.drametia.atom.shell.feerate.batch;

/**
 * 批量费率调整方案操作
 */

public interface IBatchSetFeeRateCtrl
{
    /**
     * 保存方案
     */
    public abstract void doingSaveScheme();

    /**
     * 删除方案
     */
    public abstract void doingRemoveScheme();

    /**
     * 另存为新方案
     */
    public abstract void doingAddScheme();

    /**
     * 导出方案
     */
    public abstract void doingExportScheme();

    /**
     * 导入方案
     */
    public abstract void doingImportScheme();

    /**
     * 清除数据
     */
    public abstract void doingClearValue();

    /**
     * 设置所有值为默认100
     */
    public abstract void doingAllPrice();

    /**
     * 使用最近一次的值
     */
    public abstract void doingUseLastValue();
    
}
