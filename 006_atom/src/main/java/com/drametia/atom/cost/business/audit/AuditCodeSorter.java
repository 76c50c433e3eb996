/*
 * Sorts calculated cost items by the base expression of their audit, using an empty token when
 * there is none.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.sort.CodeSorter;
import com.drametia.atom.cost.business.listing.Quota;

import java.util.List;

/**
 * 按清单审核关联的序号排序
 * 
 */
public class AuditCodeSorter extends CodeSorter {

	public AuditCodeSorter(List<CalcCostItem> toSortList) {
		super(toSortList);
	}

	@Override
	public String getItemToken(CalcCostItem item) {
		IAudit audit = item.getAudit();
		// When the item's grandparent is a Quota, the audit comes from that quota's tab audit,
		// looked up by the item's code; the item must have an owner.
		IBaseItem owner = item.getOwner().getOwner();
		if (owner instanceof Quota) {
			QuotaAudit quotaAudit = (QuotaAudit) ((Quota) owner).getAudit();
			audit = quotaAudit.getTabAudit().getAudit(item.getCode());
		}
		if (audit instanceof NormalCalcCostItemAudit) {
			String auditBaseExpr = ((NormalCalcCostItemAudit) audit).getAuditBaseExpr();
			return auditBaseExpr == null ? "" : auditBaseExpr;
		}

		return "";
	}

}
