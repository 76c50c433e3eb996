/*
 * Drops GrpListing, StepCost and Caption items when both their own total (for StepCost, the step
 * listing total) and their audited total are zero; every other item type passes.
 */
package com.drametia.atom.cost.business.handler;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.support.tools.NumberUtil;

public class SpecListingHandler implements IFilterHandler{

	@Override
	public boolean filter(BaseItem data) {
		if(data instanceof GrpListing){
			GrpListing grpListing = (GrpListing)data;
			if(!NumberUtil.doubleIsZero(grpListing.getTotal())){
				return true;
			}
			if(!auditIsZero(grpListing)){
				return true;
			}
			return false;
		}
		else if(data instanceof StepCost){
			StepCost stepCost = (StepCost)data;
			if(!NumberUtil.doubleIsZero(stepCost.getStepCostListingTotal())){
				return true;
			}
			if(!auditIsZero(stepCost)){
				return true;
			}
			return false;
		}
		else if(data instanceof Caption){
			Caption caption = (Caption)data;
			if(!NumberUtil.doubleIsZero(caption.getTotal())){
				return true;
			}
			if(!auditIsZero(caption)){
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * The three branches share this check because it takes any CostItem. A null or non-BaseAudit
	 * audit counts as zero, so a Caption with total 0 and no audit is dropped, while one with
	 * audit total 12 is kept.
	 */
	private boolean auditIsZero(CostItem costItem){
		IAudit iaudit = costItem.getAudit();
		if(iaudit instanceof BaseAudit){
			return NumberUtil.doubleIsZero(((BaseAudit)iaudit).getAuditTotal());
		}
		return true;
	}

}
