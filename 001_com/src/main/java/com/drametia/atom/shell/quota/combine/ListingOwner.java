/*
 * Maps each constant to the cost-item class that holds a spec listing's quotas; QuotaCombineUtil
 * uses getOwnerClass to search for that container under each SpecListing.
 */
package com.drametia.atom.shell.quota.combine;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;

public enum ListingOwner {
	GRPLISTING(GrpListing.class),STEPCOST(StepCost.class);
	
	private Class<? extends CostItem> ownerClass;
	 
	private ListingOwner(Class<? extends CostItem> ownerClass){
		 this.ownerClass = ownerClass;
	}
	
	@SuppressWarnings("rawtypes")
	public Class<? extends CostItem> getOwnerClass() {
		return ownerClass;
	}
}
