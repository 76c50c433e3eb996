/*
 * Holds composites that depend on a listing and hands each of them a new Listing on
 * updateObservers, in the order they were registered.
 */
package com.drametia.atom.shell.speclisting.observable;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.shell.util.inf.IListingRelativeComposite;

import java.util.ArrayList;
import java.util.List;

public class ListingRelativeObserverList {
    private List<IListingRelativeComposite> listingRelativeObservers;

    public ListingRelativeObserverList(){
    }

    public void registObserver(IListingRelativeComposite listingRelativeComposite){
        if (this.listingRelativeObservers == null){
            this.listingRelativeObservers = new ArrayList<>();
        }
        this.listingRelativeObservers.add(listingRelativeComposite);
    }

    public void updateObservers(Listing listing){
        // Before any registration the list is still null, so an update does nothing; a composite
        // registered twice receives the listing twice.
        if (this.listingRelativeObservers == null){
            return;
        }
        for(IListingRelativeComposite listingRelativeComposite : this.listingRelativeObservers){
            listingRelativeComposite.setListing(listing);
        }
    }
}
