/*
 * Holds the state shared by the audit-text parsers: the running difference, the current row number
 * and the export configuration, all set by the caller before getValue.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.atom.cost.business.project.audit.AuditExportConfig;

public abstract class BaseAuditParamParse implements IAuditParamParse {

    /**
     * 总差值
     * <p>对应 {@link IAuditParamParse#getTotalDiff()}
     */
    protected double totalDiff = 0d;
    /**
     * 当前序号
     *
     * 对应 {@link IAuditParamParse#setStartNo(int)}
     */
    protected int rowNo;
    /**
     * 导出配置，对应{@link IAuditParamParse#setAuditConfig(AuditExportConfig)}
     */
    protected AuditExportConfig config;

    @Override
    public double getTotalDiff() {
        return totalDiff;
    }

    @Override
    public String getNoPrefix() {
        // The default prefix is the number in ASCII parentheses, for example (3).
        return new StringBuilder("(").append(rowNo).append(")").toString();
    }

    @Override
    public void setAuditConfig(AuditExportConfig config) {
        this.config = config;
    }

    /**
     * 获取核增或者核减
     */
    protected String getHZHJ(double totaldiff) {
        // Zero counts as an increase; only negative values give 核减.
        String hzhjStr = "核增";
        if (totaldiff < 0) {
            hzhjStr = "核减";
        }
        return hzhjStr;
    }

    @Override
    public int getRowNo() {
        return rowNo;
    }

    /**
     * 设置起始序号，同时重置总差值
     */
    @Override
    public void setStartNo(int startNo) {
        // Restarting the numbering also clears the accumulated difference, so a parser reused for
        // a new node starts from zero.
        this.rowNo = startNo;
        this.totalDiff = 0d;
    }
}
