/*
 * Hides listings in a JFace viewer while low-listing filtering is on. Only listings flagged by
 * isPriceCtrlRateLowCtrlRadio whose price is below the control price are kept, and elements that
 * are not listings always pass.
 */
package com.drametia.atom.shell.yjtj.grid;

import com.drametia.atom.cost.business.listing.Listing;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class PreviewCostFilter extends ViewerFilter {
    private boolean filterLowListing = false;

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (element instanceof Listing) {
            if (!this.filterLowListing) {
                return true;
            }
            Listing listing = (Listing) element;
            // The comparison is strict, so a price equal to the control price is hidden.
            // PreviewCostLabelProvider colours red by the same rule.
            if (listing.isPriceCtrlRateLowCtrlRadio() && listing.getPrice() < listing.getCtrlPrice()) {
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean isFilterLowListing() {
        return this.filterLowListing;
    }

    public void setFilterLowListing(boolean filterLowListing) {
        this.filterLowListing = filterLowListing;
    }
}
