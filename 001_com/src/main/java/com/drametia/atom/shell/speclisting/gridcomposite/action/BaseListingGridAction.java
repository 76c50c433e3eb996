/*
 * Turns the listing grid's current multi-selection into a list of listings for grid actions.
 * Captions contribute their related listings, listings count as themselves, and quotas contribute
 * their owner cast to Listing. getSelectedListings reads the selection through
 * getSelectedBaseItems and drops duplicates via addListing, keeping the order in which each
 * listing is first met.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.basic.ui.action.HAction;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseListingGridAction extends HAction {

	protected ListingGridComposite listingGridComposite;

	public BaseListingGridAction(ListingGridComposite listingGridComposite) {
		this.listingGridComposite = listingGridComposite;
	}

	protected List<Listing> getSelectedListings() {
		List<BaseItem> selectes = getSelectedBaseItems();
		if (CollectionUtil.isEmpty(selectes)) {
			// Returns null, not an empty list, when nothing is selected. A selection of captions
			// with no related listings instead yields an empty list, so callers must handle both.
			return null;
		}
		List<Listing> listings = new ArrayList<Listing>();
		// The set gives quick duplicate checks while the list keeps order. For example, selecting
		// a listing and one of its quotas yields that listing once.
		Set<Listing> set = new HashSet<Listing>();
		for (BaseItem selecte : selectes) {
			if (selecte instanceof Caption) {
				Caption caption = (Caption) selecte;
				List<Listing> relatedListing = caption.getRelatedListing();
				if (CollectionUtil.isEmpty(relatedListing)) {
					continue;
				}
				for (Listing listing : relatedListing) {
					this.addListing(listings, set, listing);
				}
			} else if (selecte instanceof Listing) {
				this.addListing(listings, set, (Listing) selecte);
			} else if (selecte instanceof Quota) {
				// The cast throws ClassCastException if a quota's owner is not a Listing.
				this.addListing(listings, set, (Listing) selecte.getOwner());
			}
		}
		return listings;
	}

	protected void addListing(List<Listing> listings, Set<Listing> set, Listing listing) {
		if (!set.contains(listing)) {
			set.add(listing);
			listings.add(listing);
		}
	}

	protected List<BaseItem> getSelectedBaseItems() {
		return MultiSelectBaseItemGridBuilder.getSelectedBaseItems(listingGridComposite.getGrid(), BaseItem.class);
	}

}
