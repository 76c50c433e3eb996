/*
 * Extends the base listing with work content, sign, system key, calculation rule and source text,
 * and owns an ordered list of enterprise quota models. addQuotaModel appends quota models one at a
 * time and creates the list on first use. Clone builds a new instance, copies the base fields
 * through BaseListingDataModel.Clone, and then copies its own text fields.
 */
package com.drametia.atom.transfer.enterpriselisting.model;

import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseListingDataModel extends BaseListingDataModel {
    private String workcontent;
    private String sign;
    private String sysDBkey;
    private String calcRule;
    private String source;

    private List<EnterpriseQuotaDataModel> quotaModels;

    public List<EnterpriseQuotaDataModel> getQuotaModels() {
        return quotaModels;
    }

    public void setQuotaModels(List<EnterpriseQuotaDataModel> quotaModels) {
        this.quotaModels = quotaModels;
    }


    public void addQuotaModel(EnterpriseQuotaDataModel model) {
        // getQuotaModels returns null until the first add or a setQuotaModels call, so readers
        // must handle null.
        if (quotaModels == null) {
            quotaModels = new ArrayList<EnterpriseQuotaDataModel>();
        }
        quotaModels.add(model);
    }

    /**
     * 清单名称
     */
    public String getDispName() {
        return getName();
    }

    /**
     * 是否系统清单库的数据
     */
    public boolean isSysListing() {
        // True when the system key is null or empty, and false whenever any key is set.
        return StringUtil.isStringEmptyOrNull(getSysDBkey());
    }

    public String getWorkcontent() {
        return workcontent;
    }

    public void setWorkcontent(String workcontent) {
        this.workcontent = workcontent;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSysDBkey() {
        return sysDBkey;
    }

    public void setSysDBkey(String sysDBkey) {
        this.sysDBkey = sysDBkey;
    }

    public String getCalcRule() {
        return calcRule;
    }

    public void setCalcRule(String calcRule) {
        this.calcRule = calcRule;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public EnterpriseListingDataModel Clone(){
        // The copy shares the same string values and gets no quota models; its list stays null
        // until something is added.
        EnterpriseListingDataModel model=new EnterpriseListingDataModel();
        super.Clone(model);
        model.workcontent=workcontent;
        model.sign=sign;
        model.sysDBkey=sysDBkey;
        model.calcRule=calcRule;
        model.source=source;
        return model;
    }

}
