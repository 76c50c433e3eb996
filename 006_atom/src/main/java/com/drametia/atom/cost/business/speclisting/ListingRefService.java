/*
 * Keeps one static list of callbacks and, in refListing, runs each on the given Listing in
 * registration order. The list is a plain ArrayList, so a callback added twice runs twice and
 * removeListingRef drops only the first equal entry.
 */
package com.drametia.atom.cost.business.speclisting;

import com.drametia.atom.cost.business.listing.Listing;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于清单而外操作的服务
 *
 */
public class ListingRefService {
	
	private static final List<IBuildRefListing> REFLISTING = new ArrayList<IBuildRefListing>();

	public static void addListingRef(IBuildRefListing refListing) {
		if (REFLISTING != null) {
			REFLISTING.add(refListing);
		}
	}

	public static void removeListingRef(IBuildRefListing refListing) {
		if (REFLISTING != null) {
			REFLISTING.remove(refListing);
		}
	}
	
	
	public static void refListing(Listing listing) {
		for (IBuildRefListing refListing : REFLISTING) {
			refListing.buildRefListing(listing);
		}
	}
	public interface IBuildRefListing {
		void buildRefListing(Listing listing);
	}
	
	
}
