/*
 * Keeps one static, process-wide list of IBuildRefListing callbacks. refListing hands a Listing to
 * each callback in the order it was added, so registered builders can attach their related data to
 * it.
 */
package com.drametia.atom.cost.business.project.builder.service;

import com.drametia.atom.cost.business.listing.Listing;

import java.util.ArrayList;
import java.util.List;

/**
 * 清单关联处理
 */
public class ListingRefService {
    private static final List<IBuildRefListing> REFLISTING = new ArrayList<>();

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

    /**
     * A callback added twice runs twice. A callback that adds or removes registrations inside this
     * loop makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public static void refListing(Listing listing) {
        for (IBuildRefListing refListing : REFLISTING) {
            refListing.buildRefListing(listing);
        }
    }

    public interface IBuildRefListing {
        void buildRefListing(Listing listing);
    }
}
