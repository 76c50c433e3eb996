/*
 * Menu action that collects the selected listings, opens a batch dialog on them, then refreshes
 * the grid tree and notifies the composite's observers.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.action;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.speclisting.zj.BatchZJDialog;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class BatchRefZJAction extends BaseListingGridAction {

	public BatchRefZJAction(ListingGridComposite listingGridComposite) {
		super(listingGridComposite);

		setText("批量引用组价(&R)");
	}

	@Override
	public void run() {
		List<Listing> listings = this.getSelectedListings();
		// Covers both the null returned when nothing is selected and a selection that produces no
		// listings.
		if (CollectionUtil.isEmpty(listings)) {
			DialogAssistant.openInfomation("请选择需要引用组价的清单。");
			return;
		}
		new BatchZJDialog(listingGridComposite.getShell(), listings).open();
		// Refresh and observer update run after open() returns, whatever the dialog's outcome.
		GridUtil.refreshGrid(listingGridComposite.getGridTreeViewer());
		listingGridComposite.updateObservers();
	}

}
