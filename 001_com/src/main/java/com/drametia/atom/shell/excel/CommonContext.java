/*
 * Holds the data collected during an import: spec listings, captions, listings added and deleted,
 * quotas and the unit project. The getters return the mutable lists themselves, so callers fill
 * them in place. Only the deleted-listings list can be swapped through a setter, and unitProject
 * has no setter here.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;

import java.util.ArrayList;
import java.util.List;

public class CommonContext {
	/** 规范集合 */
	protected List<SpecListing> specListings = new ArrayList<>();// 规范集合
	/** 规范属性 */
	protected List<Caption> captions = new ArrayList<>();
	/** 新增的清单 */
	protected List<Listing> listingsAdded = new ArrayList<>();
	/** 被删除的清单 */
	protected List<Listing> listingsDeled = new ArrayList<>();
	/** 定额 */
	protected List<Quota> quotas = new ArrayList<>();
	/** 单位工程 */
	protected UnitProject unitProject;
	
	public List<SpecListing> getSpecListings() {
		return specListings;
	}

	public List<Caption> getCaptions() {
		return captions;
	}

	public List<Listing> getListingsAdded() {
		return listingsAdded;
	}

	public List<Listing> getListingsDeled() {
		return listingsDeled;
	}

	/**
	 * Replaces the list, so any reference taken earlier from getListingsDeled no longer sees later
	 * additions.
	 */
	public void setListingsDeled(List<Listing> listingsDeled) {
		this.listingsDeled = listingsDeled;
	}

	public List<Quota> getQuotas() {
		return quotas;
	}

	public UnitProject getUnitProject() {
		return unitProject;
	}

}
