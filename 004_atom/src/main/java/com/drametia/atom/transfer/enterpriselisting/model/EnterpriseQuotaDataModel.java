/*
 * Extends QuotaDataModel with the fields of an enterprise-library quota: a quantity expression,
 * calculation rule, lcode, system key, source, a flag, and two child lists of adjustment
 * coefficients and work-content entries. addAdjustDataModel appends coefficients one at a time and
 * creates the list on first append. Content models can only be set as a whole list.
 */
package com.drametia.atom.transfer.enterpriselisting.model;

import com.drametia.atom.transfer.listing.model.QuotaDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 企业库定额模型
 */
public class EnterpriseQuotaDataModel extends QuotaDataModel {

    /**
     * 数量表达式
     */
    private String qtyStr;

    private String calcRule;

    private String lcode;

    private String sysDBkey;

    private String source;

    /**
     * 调整数据集合
     * 如果为空说明没有调整系数配置
     */
    private List<EnterpriseAdjustDataModel> adjustDataModels;

    /**
     * 内容工作数据集合
     */
    private List<EnterpriseContentDataModel> contentModels;

    /**
     * Stays false until setEnterListingQuota is called.
     */
    private boolean isEnterListingQuota;

    public String getQtyStr() {
        return qtyStr;
    }

    public void setQtyStr(String qtyStr) {
        this.qtyStr = qtyStr;
    }

    public List<EnterpriseAdjustDataModel> getAdjustDataModels() {
        return adjustDataModels;
    }

    public void setAdjustDataModels(List<EnterpriseAdjustDataModel> adjustDataModels) {
        this.adjustDataModels = adjustDataModels;
    }

    public void addAdjustDataModel(EnterpriseAdjustDataModel model) {
        // The list is created only on the first append, so a quota with no coefficients keeps a
        // null list, which the field comment above treats as no coefficient configuration.
        if (adjustDataModels == null) {
            adjustDataModels = new ArrayList<EnterpriseAdjustDataModel>();
        }
        adjustDataModels.add(model);
    }

    public List<EnterpriseContentDataModel> getContentModels() {
        // Returns null until setContentModels is called; no method adds single entries.
        return contentModels;
    }

    public void setContentModels(List<EnterpriseContentDataModel> contentModels) {
        this.contentModels = contentModels;
    }

    public String getCalcRule() {
        return calcRule;
    }

    public void setCalcRule(String calcRule) {
        this.calcRule = calcRule;
    }

    public String getLcode() {
        return lcode;
    }

    public void setLcode(String lcode) {
        this.lcode = lcode;
    }

    public String getSysDBkey() {
        return sysDBkey;
    }

    public void setSysDBkey(String sysDBkey) {
        this.sysDBkey = sysDBkey;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isEnterListingQuota() {
        return isEnterListingQuota;
    }

    public void setEnterListingQuota(boolean isEnterListingQuota) {
        this.isEnterListingQuota = isEnterListingQuota;
    }
}
