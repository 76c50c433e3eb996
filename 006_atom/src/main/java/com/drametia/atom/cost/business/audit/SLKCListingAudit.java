/*
 * Audit data for an SLKCListing: assignAuditData copies its price, quantity and id, and afterCalc
 * sets the audit total to price times quantity before the base class step runs.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.SLKCListing;

/**
 * SLKCListing 的审核数据
 */
public class SLKCListingAudit extends BaseAudit {
    /*
   * 审核单价
   * */
    private double auditPrice;

    /*
  * 审核数量
  * */
    private double auditQty;

    /*
     * 绑定项原始ID
     * */
    private Long OrigId;

    public SLKCListingAudit() {
    }


    public double getAuditPrice() {
        return auditPrice;
    }

    public void setAuditPrice(double price) {
        this.auditPrice = price;
    }

    public double getAuditQty() {
        return auditQty;
    }

    public void setAuditQty(double auditQty) {
        this.auditQty = auditQty;
    }


    public Long getOrigId() {
        return OrigId;
    }

    public void setOrigId(Long origId) {
        OrigId = origId;
    }

    @Override
    public void assignAuditData(CostItem auditItem) {
        // Base data is copied for every item type; only the price, quantity and id are skipped for
        // items that are not an SLKCListing.
        super.assignAuditData(auditItem);
        if (!(auditItem instanceof SLKCListing))
            return;
        SLKCListing slkcListingModel = (SLKCListing) (auditItem);
        this.auditPrice = slkcListingModel.getPrice();
        this.auditQty = slkcListingModel.getQty();
        OrigId = slkcListingModel.getId();
    }

    @Override
    protected int afterCalc(CostItem src, IProjectParam projParam) {
        // Rounded with precision -2 through FuncMath.roundFloatTo and stored before delegating to
        // super.afterCalc, whose result is returned.
        double tempTotal = FuncMath.roundFloatTo(this.auditPrice * this.auditQty, -2);
        setAuditTotal(tempTotal);
        return super.afterCalc(src, projParam);
    }

    @Override
    public void addToSummary(IValueSet valueSet, CostItem src, IProjectParam projParam) {
        // 不汇总
    }
}
