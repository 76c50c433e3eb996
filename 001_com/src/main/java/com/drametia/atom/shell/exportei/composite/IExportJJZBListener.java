package com.drametia.atom.shell.exportei.composite;

/**
 * Export callback: receives progress updates and supplies the building area used for the
 * indicators.
 */
public interface IExportJJZBListener {

    /**
     * 更新进度
     * @param errorStr
     * @param flag
     */
    void updateProgress(String errorStr,int flag);
    /**
     * 获取建筑面积
     * @return quantity
     */
    double getIndicatorQuantity();

}
