/*
 * After the inherited copy, sets the audit rate from the item's default rate, so it replaces any
 * rate the inherited step assigned.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;

public class TemplateCostItemAudit extends NormalCalcCostItemAudit {

    @Override
    public void assignAuditData(CostItem auditItem) {
        super.assignAuditData(auditItem);
        if (auditItem instanceof CalcCostItem) {
            setAuditRate(((CalcCostItem) auditItem).getDefaultRate());
        }
    }
}
