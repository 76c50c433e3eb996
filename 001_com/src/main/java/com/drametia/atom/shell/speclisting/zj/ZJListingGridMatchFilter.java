/*
 * Hides grid rows that are Listing objects unless they are candidates for the selected listings.
 * setProps rebuilds a grouping of the selected listings by the given property string and caches
 * the codes of the group keys, and select checks each row against that cache.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ZJListingGridMatchFilter extends ViewerFilter {

	private String props = "";
	private Map<Listing, List<Listing>> grpSelListing;
	private List<Listing> selListings;
	private Set<String> listingCodes;

	public ZJListingGridMatchFilter(List<Listing> selListings2) {
		this.selListings = selListings2;
		// Building the grouping here means grpSelListing and listingCodes are set before select
		// first runs.
		this.setProps("");
	}

	public void setProps(String props) {
		this.props = props;
		grpSelListing = BatchZJUtil.genGrpSelListing(selListings, props);

		listingCodes = grpSelListing.keySet().stream().map(CostItem::getCode).collect(Collectors.toSet());
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof Listing) {
			Listing listing = (Listing) element;
			// Listings that are already selected never show, even when their code is among the
			// group keys.
			if (selListings.contains(element)) {
				return false;
			}
			if (!listingCodes.contains(listing.getCode())) {
				return false;
			}
			if (StringUtil.isStringEmptyOrNull(props)) {
				return true;
			}
			if (BatchZJUtil.getMatchSelectListing(grpSelListing, listing, props) != null) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

}
