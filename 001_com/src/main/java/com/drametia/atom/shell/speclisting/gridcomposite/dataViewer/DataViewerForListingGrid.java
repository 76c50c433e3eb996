/*
 * Builds the per-type data viewers for the listing grid's column generator and registers them on
 * it. Each viewer binds editable property paths of captions, listings and quotas to command
 * classes. The quota, listing and item-creator viewers share two noticer callbacks, so follow-up
 * work in the composite runs the same way whichever viewer raises it. After registration the field
 * holds the generator's own map, which callers read through getDataViewers.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.dataViewer;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.shell.command.speclisting.ListingQuotaCodeCommand;
import com.drametia.atom.shell.command.speclisting.ModifyAuditCommand;
import com.drametia.atom.shell.command.speclisting.ModifyCalcUnitCommand;
import com.drametia.atom.shell.command.speclisting.ModifyCaptionPropCommand;
import com.drametia.atom.shell.command.speclisting.ModifyCtrlPriceCommand;
import com.drametia.atom.shell.command.speclisting.ModifyCtrlTotalCommand;
import com.drametia.atom.shell.command.speclisting.ModifyMainCtrlItemCommand;
import com.drametia.atom.shell.command.speclisting.QuotaAdjustNoEditCommand;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.util.grid.dataviewer.CaptionDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.INoticeMessage;
import com.drametia.atom.shell.util.grid.dataviewer.INoticer;
import com.drametia.atom.shell.util.grid.dataviewer.ItemCreatorDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.ListingDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.QuotaDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

public class DataViewerForListingGrid {

	/**
	 * This initial empty map is replaced at the end of createAndRegistDataViewer, so
	 * getDataViewers returns whatever generator.getDataViewers returned.
	 */
	private Map<Class<?>, AbstractDataViewer> dataViewers = new HashMap<Class<?>, AbstractDataViewer>();

	private ListingDataViewer listingDataViewer;
	private QuotaDataViewer quotaDataViewer;

	private ColumnGenerator generator;

	public DataViewerForListingGrid(final ListingGridComposite listingGridComposite) {
		// Must be assigned before createAndRegistDataViewer, which registers every viewer on this
		// generator.
		generator = listingGridComposite.getColumnGenerator();

		this.createAndRegistDataViewer(listingGridComposite);
	}

	private void createAndRegistDataViewer(final ListingGridComposite listingGridComposite) {
		this.quotaDataViewer = new QuotaDataViewer();
		this.quotaDataViewer.setNoticeMessage(new INoticeMessage() {

			@Override
			public boolean showNoticeMessage(String msg) {
				// The user's answer from the composite's confirm dialog is passed back to the
				// quota viewer as the boolean result.
				return listingGridComposite.openConfirm(msg);
			}

		});

		// Shared by the quota viewer and the creator viewer. It selects the new quota, batch-sets
		// QFLB with flag true for quotas that are not of the current spec, then runs the
		// composite's auto-popup.
		INoticer<Quota> noticer = new INoticer<Quota>() {
			@Override
			public void notice(Quota quota) {
				listingGridComposite.selectLastAddItem(quota);
				if (!QuotaDefSingleton.isCurSpec(quota)) {
					// batchSetQFLB takes a list, so the single quota is wrapped in a one-element
					// list.
					listingGridComposite.batchSetQFLB(CollectionUtil.createList(new Quota[] { quota }), true);
				}

				listingGridComposite.doAutoPopup(quota);
			}
		};

		// Shared by the listing viewer and the creator viewer, so both paths call
		// quotaSameListingWithAuto on the listing.
		INoticer<Listing> listingNoticer = new INoticer<Listing>() {
			@Override
			public void notice(Listing listing) {
				listingGridComposite.quotaSameListingWithAuto(listing);
			}
		};

		this.quotaDataViewer.setNoticer(noticer);
		this.quotaDataViewer.setListingGridComposite(listingGridComposite);

		ItemCreatorDataViewer creatorViewer = new ItemCreatorDataViewer();
		// The creator viewer gets the same noticer instances as the quota and listing viewers, so
		// its follow-up behaviour matches theirs.
		creatorViewer.setQuotaNotice(noticer);
		creatorViewer.setListingNotice(listingNoticer);

		this.listingDataViewer = new ListingDataViewer();
		this.listingDataViewer.setNoticer(listingNoticer);
		this.listingDataViewer.setListingGridComposite(listingGridComposite);

		// Each bind ties a property path on the given class to a command class. Listing binds its
		// own code and calcUnit paths here.
		listingDataViewer.defineOn(Listing.class).bind("code", ListingQuotaCodeCommand.class);
		listingDataViewer.defineOn(Listing.class).bind("calcUnit", ModifyCalcUnitCommand.class);

		quotaDataViewer.defineOn(Quota.class).bind("adjustNo", QuotaAdjustNoEditCommand.class);
		quotaDataViewer.defineOn(Quota.class).bind("calcUnit", ModifyCalcUnitCommand.class);

		// All three audit paths, including nested ones such as audit.auditQty, use
		// ModifyAuditCommand; the listing bindings below repeat this.
		quotaDataViewer.defineOn(Quota.class).bind("audit.auditQty", ModifyAuditCommand.class);
		quotaDataViewer.defineOn(Quota.class).bind("audit.auditPrice", ModifyAuditCommand.class);
		quotaDataViewer.defineOn(Quota.class).bind("audit.tag", ModifyAuditCommand.class);

		listingDataViewer.defineOn(Listing.class).bind("audit.auditQty", ModifyAuditCommand.class);
		listingDataViewer.defineOn(Listing.class).bind("audit.auditPrice", ModifyAuditCommand.class);
		listingDataViewer.defineOn(Listing.class).bind("audit.tag", ModifyAuditCommand.class);

		listingDataViewer.defineOn(Listing.class).bind("mainCtrlItem",
				ModifyMainCtrlItemCommand.class);
		listingDataViewer.defineOn(Listing.class).bind("ctrlPrice", ModifyCtrlPriceCommand.class);
		listingDataViewer.defineOn(Listing.class).bind("ctrlTotal", ModifyCtrlTotalCommand.class);

		// caption
		CaptionDataViewer captionDataViewer = new CaptionDataViewer();
		captionDataViewer.defineOn(Caption.class).bind("code", ModifyCaptionPropCommand.class);
		captionDataViewer.defineOn(Caption.class).bind("name", ModifyCaptionPropCommand.class);
		captionDataViewer.defineOn(Caption.class).bind("calcUnit", ModifyCaptionPropCommand.class);

		generator.registDataViewer(Caption.class, captionDataViewer);

		generator.registDataViewer(Listing.class, this.listingDataViewer);
		generator.registDataViewer(Quota.class, this.quotaDataViewer);
		// Viewers are keyed by exact class; the two creator classes share one creator viewer
		// instance.
		generator.registDataViewer(GridItemCreator.class, creatorViewer);
		generator.registDataViewer(ListingUnderCaptionGridItemCreator.class, creatorViewer);
		// Must follow every registDataViewer call so the stored map includes all five
		// registrations.
		this.dataViewers = generator.getDataViewers();
	}

	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		return this.dataViewers;
	}
}
