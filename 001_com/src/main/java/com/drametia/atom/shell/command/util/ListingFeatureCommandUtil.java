/*
 * Takes a shallow snapshot of a listing's feature list at construction and can put it back later.
 * The list itself is new, but the ListingFeature elements are the same objects, so changes to a
 * feature's own fields after the snapshot are not reverted by restoreFeatures.
 */
package com.drametia.atom.shell.command.util;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;

import java.util.ArrayList;
import java.util.List;

public class ListingFeatureCommandUtil {
    private Listing listing;
    private List<ListingFeature> backFeatureList;

    public ListingFeatureCommandUtil(Listing listing) {
        this.listing = listing;
        backupFeatures();
    }

    private void backupFeatures() {
        backFeatureList = cloneFeatures(listing.getFeatureList());
    }

    /**
     * 复制 ListingFeature 集合（元素为同一引用）
     *
     * @param srcFeatures 原ListingFeature集合
     * @return 新ListingFeature集合
     */
    private List<ListingFeature> cloneFeatures(List<ListingFeature> srcFeatures) {
        // A null source gives null, so a listing with no feature list gets null back on restore.
        List<ListingFeature> tgtFeatures = null;

        if (srcFeatures != null) {
            tgtFeatures = new ArrayList<>();

            for (ListingFeature listingFeature : srcFeatures) {
                tgtFeatures.add(listingFeature);
            }

            return tgtFeatures;
        }

        return tgtFeatures;
    }

    public void restoreFeatures() {
        // Sets a new copy rather than the backup itself, so the backup list is not shared with the
        // listing and restore can run more than once.
        listing.setFeatureList(cloneFeatures(backFeatureList));
    }
}
