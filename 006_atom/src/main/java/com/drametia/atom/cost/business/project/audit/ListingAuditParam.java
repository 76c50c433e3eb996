/*
 * Tracks the listings that an audit parameter covers by their ID paths and sums each listing's
 * value set once through BaseAuditParam. Analysis texts are kept separately and joined for output.
 */
package com.drametia.atom.cost.business.project.audit;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ListingAuditParam extends BaseAuditParam {
	private List<String> listingAnalizers;
	private List<String> listingIDPaths = new ArrayList<String>();

	/**
	 * Joins analysis texts with semicolons; the list is only created by the first addAnalizers
	 * call.
	 */
	public String getListingAnalizers() {
		return StringUtil.join(listingAnalizers, ";");
	}

	public void addAnalizers(String listingAnalizer) {
		if (listingAnalizers == null) {
			listingAnalizers = new ArrayList<>();
		}
		listingAnalizers.add(listingAnalizer);
	}

	public ListingAuditParam(String name) {
		super(name);
	}

	public List<String> getListingIDPaths() {
		return listingIDPaths;
	}

	/**
	 * Replaces the list by reference, so later addListingParam calls add to the caller's list.
	 */
	public void setListingIDPaths(List<String> listingIDPaths) {
		this.listingIDPaths = listingIDPaths;
	}

	/**
	 * Duplicate ID paths are ignored, so each listing contributes its values to the sum only once.
	 */
	public void addListingParam(String listingIDPath, IValueSet valueSet) {
		if (listingIDPaths.contains(listingIDPath)) {
			return;
		}
		listingIDPaths.add(listingIDPath);
		add(valueSet);
	}

	/**
	 * Matches on the listing's ID path, the same key that addListingParam stores.
	 */
	public boolean containListing(Listing listing) {
		if (listing == null) {
			return false;
		}
		return listingIDPaths.contains(listing.getIDPath());
	}

}
