package com.drametia.atom.core.costlib.audit;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.costitem.CostItem;

/**
 * @Description: 审核接口
 */

public interface IAudit extends Cloneable {

    /**
     * 给定审核数据
     * @param item
     */
    void assignAuditData(CostItem item);

    /**
     * 克隆
     * @return
     * @throws CloneNotSupportedException
     */
    IAudit clone() throws CloneNotSupportedException ;

    IValueSet getValueSet();

    /**
     * 将审核结果加入到成果汇总表
     * @param collector
     * @param costItem
     * @param projectParam
     */
    void addToSummary(IValueSet collector, CostItem costItem, IProjectParam projectParam);

    /**
     * 是否已经计算
     * @return
     */
    boolean isCalced();

    /**
     * 设置计算状态
     * @param isCalc
     */
    void setCalced(boolean isCalc);

    /**
     * Runs the audit for costItem under projectParam; what the returned int means is left to
     * implementations.
     */
    int calc(CostItem costItem, IProjectParam projectParam);

}
