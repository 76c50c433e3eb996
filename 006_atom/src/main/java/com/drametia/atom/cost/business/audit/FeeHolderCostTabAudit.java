/*
 * Keeps one TemplateCostItemAudit per row of a cost table, keyed by row code and built from the
 * table's children. clone deep-copies these row audits, and getTotalDiff measures the table total
 * against the audited total.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 费方表的审核运算类
 * 记录表中子项的审减
 *
 */
public class FeeHolderCostTabAudit extends BaseAudit {

    /**
     * 子项的审减
     * 代码、审减Map
     */
    private Map<String, TemplateCostItemAudit> auditMap = new HashMap<>();

    /**
     * @methodName putAudit
     * @description
     * @param  code:  费表的代码
     * @param  audit:   费表项的审减
     * @return : void
     */
    public void putAudit(String code, TemplateCostItemAudit audit){
        // A null code or audit is ignored. A code already present is replaced by the new audit.
        if(code != null && audit != null){
            auditMap.put(code, audit);
        }
    }

    /**
     * @methodName getAudit
     * @description
     * @param code:   指定算式的代码
     * @return : com.drametia.atom.cost.business.audit.TemplateCostItemAudit
     */
    public TemplateCostItemAudit getAudit(String code){
        if(code != null){
            return auditMap.get(code);
        }
        return null;
    }

    /**
     * @methodName getTotalDiff
     * @description 重载
     * @param auditItem
     * @return : double
     */
    @Override
    public double getTotalDiff(CostItem auditItem) {
        if(auditItem instanceof CostTab){
            // For example, a table total of 1000 and an audit total of 950 give 50. Items that are
            // not cost tables give 0.
            return ((CostTab)auditItem).getTotal() - this.getAuditTotal();
        }
        return 0;
    }

    /**
     * @methodName assignAuditData
     * @description 根据AuditItem的数据，构造FeeHolderCostTabAudit的数据
     * @param auditItem: 费用表
     * @return : void
     */
    @Override
    public void assignAuditData(CostItem auditItem) {
        super.assignAuditData(auditItem);
        CostTab costTab;
        if(auditItem instanceof CostTab){
            if(auditMap == null) auditMap = new HashMap<>();
            // Clearing first drops row audits left from a table assigned earlier.
            auditMap.clear();
            costTab = (CostTab)auditItem;
            for (BaseItem bItem : costTab.getChildren()) {
                // Every child of the table is cast to CalcCostItem. When two rows share a code,
                // the later row's audit is kept.
                CalcCostItem calcItem = (CalcCostItem)bItem;
                //复制表中项的算式
                TemplateCostItemAudit calcAudit = new TemplateCostItemAudit();
                calcAudit.assignAuditData(calcItem);
                putAudit(calcItem.getCode(), calcAudit);//存入map
            }
        }
    }

    @Override
    public FeeHolderCostTabAudit clone() throws CloneNotSupportedException {
        FeeHolderCostTabAudit costTabAudit =  (FeeHolderCostTabAudit)super.clone();
        if(this.auditMap != null){
            // The clone gets its own map holding cloned row audits, so edits to the clone's rows
            // do not reach this audit.
            costTabAudit.auditMap = new HashMap<>();
        }else{
            return costTabAudit;
        }
        if(this.auditMap.isEmpty()){
            return costTabAudit;
        }
        Iterator<Map.Entry<String, TemplateCostItemAudit>> it = auditMap.entrySet().iterator();
        while( it.hasNext()){
            Map.Entry<String, TemplateCostItemAudit> entry = it.next();
            costTabAudit.putAudit(entry.getKey(), (TemplateCostItemAudit) entry.getValue().clone());
        }
        return costTabAudit;
    }

}
