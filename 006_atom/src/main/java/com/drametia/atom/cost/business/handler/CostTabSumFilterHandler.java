/*
 * Decides whether a summary item is kept: true keeps it, false drops it. Items are dropped when
 * both their total and the matching audit or budget total are zero. Type checks run in order and
 * the first that matches decides, and any other type is always kept.
 */
package com.drametia.atom.cost.business.handler;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.FBJCostTabSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.support.tools.NumberUtil;

/**
 * 汇总项过滤器：合计与审核合计均为零的项不保留
 */
public class CostTabSumFilterHandler implements IFilterHandler{

    @Override
    public boolean filter(BaseItem item) {
        if(item instanceof CostTabSum){
            CostTabSum costItem = (CostTabSum)item;
            // Dropped only when both the total and the audit total are zero.
            return !(NumberUtil.doubleIsZero(costItem.getTotal()) && NumberUtil.doubleIsZero(costItem.getAuditTotal()));
        }

        if(item instanceof RGPriceDiffSumItem){
            // 人工单价差表汇总
            RGPriceDiffSumItem costItem = (RGPriceDiffSumItem)item;
            // Kept if the total is non-zero, or if an audit exists and its audit total is
            // non-zero; e.g. total 0 with audit total 12 is kept, and total 0 with no audit is
            // dropped.
            boolean filterResult = !NumberUtil.doubleIsZero(costItem.getTotal());
            BaseAudit audit = (BaseAudit)costItem.getAudit();
            if(audit!=null) filterResult = filterResult || !NumberUtil.doubleIsZero(audit.getAuditTotal());
            return filterResult;
        }

        if(item instanceof FlatCalcCostItem){
            FlatCalcCostItem costItem = (FlatCalcCostItem)item;
            // The audit total counts only when an audit exists and is a BaseAudit; otherwise it is
            // treated as 0.
            double auditTotal = 0d;
            if(costItem.hasAudit()){
                IAudit audit = costItem.getAudit();
                if(audit instanceof BaseAudit){
                    auditTotal = ((BaseAudit)audit).getAuditTotal();
                }
            }
            return !(NumberUtil.doubleIsZero(costItem.getTotal()) && NumberUtil.doubleIsZero(auditTotal));
        }

        if(item instanceof FBJCostTabSum){
            FBJCostTabSum costTabSum = (FBJCostTabSum) item;
            // This type is compared against its budget total rather than an audit total.
            return !(NumberUtil.doubleIsZero(costTabSum.getTotal()) && NumberUtil.doubleIsZero(costTabSum.getBudgetTotal()));
        }

        return true;
    }
}
