/*
 * Pairs a quota record from the quota library with the quantity to apply, for quotas generated
 * from a rebar template. getQuotaCode reads the record's number with null checks.
 */
package com.drametia.atom.shell.gjmb;

import com.drametia.atom.transfer.listing.model.QuotaDataModel;

/**
 * 钢筋模板生成定额时查到的一条定额:定额库中的定额数据及要套用的工程量。
 */
public class GJMBQuotaDataModel {
    private QuotaDataModel model;
    private double qty;

    public QuotaDataModel getModel() {
        return model;
    }

    public void setModel(QuotaDataModel model) {
        this.model = model;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    /**
     * @return 定额编号(定额数据的编号),无定额数据或编号为空时为空串
     */
    public String getQuotaCode() {
        // A missing model or number gives an empty string, so callers can show or compare the code
        // without checking for null.
        if (model == null || model.getNumber() == null) {
            return "";
        }
        return model.getNumber();
    }
}
