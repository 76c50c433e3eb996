/*
 * Decides whether a policy may delete a calculated cost row. A row audited by a
 * NormalCalcCostItemAudit is deletable only when its audit total is zero or less, and a row with
 * any other audit, or none, is deletable.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;

public class CostTabPolicyAdjustStrategy {
	//是否可以删除
    public static boolean canDelCostTabItem(CalcCostItem item) {
        IAudit audit = item.getAudit();
        if (audit instanceof NormalCalcCostItemAudit) {
            if (((NormalCalcCostItemAudit) audit).getAuditTotal() <= 0) {
                return true;
            }
            return false;
        }
        return true;
    }
}
