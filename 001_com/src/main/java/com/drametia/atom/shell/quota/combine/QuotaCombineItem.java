/*
 * Wraps one Quota as a selectable tree node for the combine grid. Its display getters read
 * straight through to the quota. setQuota also computes a readable position path once, so the grid
 * does not need to walk the owner chain again.
 */
package com.drametia.atom.shell.quota.combine;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;

public class QuotaCombineItem extends BaseItem {

	private Quota quota;
	
	private static final String SEPARATOR = ">";
	
	/**
	 * Path such as "SubA>UnitB>SpecC>分部分项", built in setQuota and empty when the quota is null.
	 */
	private String position;//在工程中的位置
	
	public QuotaCombineItem(Quota quota) {
		setQuota(quota);
	}
	
	public String getCode() {
		return quota.getCode();
	}
	
	public String getName() {
		return quota.getName();
	}
	
	public String getQuotaDef() {
		return quota.getQuotaDef();
	}
	
	public String getCalcUnit() {
		return quota.getCalcUnit();
	}
	
	public double getPrice() {
		return quota.getPrice();
	}
	
	public double getQty() {
		return quota.getQty();
	}
	
	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
		StringBuilder sb = new StringBuilder();
		if(quota != null) {
			try {
				// Walks up through the quota's owners: first the SpecListing, then the
				// UnitProject, then the SubProject.
				BaseItem specItem = quota.getOwnerItemByClass(SpecListing.class);
				BaseItem unitItem = specItem.getOwnerItemByClass(UnitProject.class);
				BaseItem subItem = unitItem.getOwnerItemByClass(SubProject.class);
				sb.append(((SubProject)subItem).getName()).append(SEPARATOR)
					.append(((UnitProject)unitItem).getName()).append(SEPARATOR)
					.append(((SpecListing)specItem).getName()).append(SEPARATOR);
				// A quota directly under a Listing gets a section label: 分部分项 when that listing
				// sits in a GrpListing, otherwise 措施分项.
				if(quota.getOwner() instanceof Listing) {
					if((((Listing) quota.getOwner()).getOwner()) instanceof GrpListing)
						sb.append("分部分项");
					else 
						sb.append("措施分项");
				}
			} catch (Exception e) {
				// Any lookup failure is printed and swallowed, and position keeps whatever
				// segments were appended before it.
				e.printStackTrace();
			}
			
		}
		position = sb.toString();
	}

	public String getPosition() {
		return position;
	}
	
}
