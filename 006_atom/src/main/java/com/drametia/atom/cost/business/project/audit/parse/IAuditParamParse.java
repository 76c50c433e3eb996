package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.audit.AuditExportConfig;

import java.util.List;

/**
 * 送审报告文本-固定模块文本处理接口
 */
public interface IAuditParamParse {

    /**
     * 设置起始序号
     * @param startNo 起始序号
     */
    void setStartNo(int startNo);

    /**
     * 获取当前序号（用于其他节点生成使用）
     */
    int getRowNo();

    /**
     * 获取总差值
     */
    double getTotalDiff();

    /**
     * 获取文本行的序号前缀
     */
    String getNoPrefix();

    /**
     * 是否能处理该参数
     *
     * @param paramName 参数名
     */
    boolean canParse(String paramName);

    /**
     * 生成文本行
     *
     * @param costItem 造价节点
     */
    List<String> getValue(CostItem costItem);

    /**
     * 设置导出配置
     *
     * @param config 导出配置
     */
    void setAuditConfig(AuditExportConfig config);


}
