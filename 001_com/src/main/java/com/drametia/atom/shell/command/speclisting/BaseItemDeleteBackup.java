/*
 * Records what is needed to put a deleted item back: its owner, its index within that owner, and a
 * ListingQuotaBackupData for each direct Listing child. Everything is captured in the constructor,
 * so it must be built while the item is still attached to its owner.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

public class BaseItemDeleteBackup {
    private int pos;

    private BaseItem parent;

    private BaseItem item;

    private Tuples<Listing, ListingQuotaBackupData> backupListings = Tuples.create();

    public BaseItemDeleteBackup(BaseItem item) {
        this.item = item;
        // The owner is cast to BaseItem, so an item owned by anything else throws
        // ClassCastException here.
        this.parent = (BaseItem) item.getOwner();
        this.pos = this.parent.indexOf(item);

        this.backupListings();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    void backupListings() {
        // Only direct children are examined; listings further down are not recorded separately.
        for (BaseItem child : this.item.getChildren()) {
            if (child instanceof Listing) {
                ListingQuotaBackupData backup = new ListingQuotaBackupData(child);
                Tuple<Listing, ListingQuotaBackupData> tuple = new Tuple((Listing) child, backup);
                this.backupListings.addTuple(tuple);
            }
        }
    }

    public int getPos() {
        return this.pos;
    }

    public BaseItem getParent() {
        return this.parent;
    }

    public BaseItem getItem() {
        return this.item;
    }

    public Tuples<Listing, ListingQuotaBackupData> getBackupListings() {
        return this.backupListings;
    }
}
