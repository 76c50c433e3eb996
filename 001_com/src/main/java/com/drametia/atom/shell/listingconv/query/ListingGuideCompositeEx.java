/*
 * A variant of the listing guide panel with two panes, work contents and the quota grid, and no
 * quota work-content text. It uses its own grid scheme and does no lookup when a quota is
 * selected. A null listing only clears the map, grid input and table, without running a search or
 * resetting the selected work-content number.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ListingGuideCompositeEx extends ListingGuideComposite {

    /** the scheme of grid */
    private static final String GRID_SCHEME = "selectListingGridScheme.xml";

    public ListingGuideCompositeEx(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected String getScheme() {
        return GRID_SCHEME;
    }

    @Override
    protected void createRightContainer(Composite parent) {
        HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.HORIZONTAL | SWT.LEFT);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        createListingWorkContent(sashForm);
        createQuotaTable(sashForm);
        sashForm.setWeights(new int[] { 18, 65 });
    }

    /**
     * Any non-null listing, enterprise data included, still takes the base path.
     */
    @Override
    protected void updateListingWorkContent(Listing listing) {
        if (listing == null) {
            listingContentKeyMap.clear();
            quotaGridTreeViewer.setInput(null);
            workContentComposite.refresh(null);
        } else {
            super.updateListingWorkContent(listing);
        }

    }

    /**
     * Overridden because this layout never creates the quota work-content text field that the base
     * lookup writes to.
     */
    @Override
    protected void gridSelectionListener() {
        // do nothing
    }
}
