/*
 * Drops a Listing only when its quantity and audited quantity are both zero; every other item type
 * passes.
 */
package com.drametia.atom.cost.business.handler;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.NumberUtil;

public class ListingQtyFilterHandler implements IFilterHandler{

	@Override
	public boolean filter(BaseItem data) {
		if(data instanceof Listing){
			Listing listing = (Listing)data;
			if(!NumberUtil.doubleIsZero(listing.getQty())){
				return true;
			}
			if(!auditQtyIsZero(listing)){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * A null or non-ListingAudit audit counts as zero, so qty 0 with no audit is dropped, while
	 * qty 0 with audit qty 3 is kept.
	 */
	private boolean auditQtyIsZero(Listing listing){
		IAudit iaudit = listing.getAudit();
		if(iaudit instanceof ListingAudit){
			return NumberUtil.doubleIsZero(((ListingAudit)iaudit).getAuditQty());
		}
		return true;
	}

}
