/*
 * Drops a Quota only when its quantity and audited quantity are both zero; every other item type
 * passes.
 */
package com.drametia.atom.cost.business.handler;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.NumberUtil;

public class QuotaQtyFilterHandler implements IFilterHandler{

	@Override
	public boolean filter(BaseItem data) {
		if(data instanceof Quota){
			Quota quota = (Quota)data;
			if(!NumberUtil.doubleIsZero(quota.getQty())){
				return true;
			}
			if(!auditQtyIsZero(quota)){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * A null or non-QuotaAudit audit counts as zero, so qty 0 with no audit is dropped, while qty
	 * 0 with audit qty 2 is kept.
	 */
	private boolean auditQtyIsZero(Quota quota){
		IAudit iaudit = quota.getAudit();
		if(iaudit instanceof QuotaAudit){
			return NumberUtil.doubleIsZero(((QuotaAudit)iaudit).getAuditQty());
		}
		return true;
	}
}
