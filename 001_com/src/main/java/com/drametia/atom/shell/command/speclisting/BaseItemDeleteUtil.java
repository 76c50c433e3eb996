/*
 * Puts a deleted item back under its saved parent and rebuilds the references that deletion broke,
 * working against the active project. rebuildListingQuotaRef handles a single quota or listing
 * recorded in a ListingQuotaBackupData. rebuildBaseItemRef reinserts another kind of item and then
 * rebuilds each listing backed up beneath it.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tuple.Tuple;

public class BaseItemDeleteUtil {
	
	public BaseItemDeleteUtil() {}
	
	public static void rebuildListingQuotaRef(ListingQuotaBackupData data)
	{
		Project out = ProjectHelperManager.getInstance().getActiveProject();
		BaseItem redoItem = data.getTarget();
		BaseItem backupItem = data.getBackupItem();
		BaseItem parent = data.getParent();
		
		redoItem.setOwner(parent);
		// A parent with no children gets the item appended, since the saved position has nothing
		// to index into; otherwise the item goes back at that position.
		if(parent.hasChildren() == false)
			parent.add(redoItem);
		else
			parent.insert(data.getPos(), redoItem);
		
		if(redoItem instanceof Quota)
		{
			Quota refQuota = (Quota) redoItem;
			Quota backupRef = (Quota) backupItem;
			BaseItemDeleteHelper.rebuildQuotaRef(refQuota, backupRef, data);
			BaseItemDeleteHelper.afterRecoverQuota(out, redoItem);
		}
		else if(redoItem instanceof Listing)
		{
			// For a listing, children are rebuilt pairwise from the backup and recovery runs on
			// each quota; after that, the listing's code and sub-code are registered again with
			// the project's sub-code creator.
			Listing listing = (Listing) redoItem;
			Listing backupListing = (Listing) backupItem;
			BaseItemDeleteHelper.rebuildListingRef(listing, backupListing, data);
			BaseItemDeleteHelper.afterRecoverListing(out, redoItem);
			//重做时检查子编号注册问题
			out.getListingSubCodeCreator().registerNumber(((Listing) redoItem).getCode(), ((Listing) redoItem).getSubCode());
		}
	}
	
	public static void rebuildBaseItemRef(BaseItemDeleteBackup data)
	{
		BaseItem redoItem = data.getItem();
		BaseItem parent = data.getParent();
		redoItem.setOwner(parent);
		if(parent.hasChildren() == false)
			parent.add(redoItem);
		else
			parent.insert(data.getPos(), redoItem);
		
		Project out = ProjectHelperManager.getInstance().getActiveProject();
		// Each tuple pairs a live listing with the backup data used to rebuild its quotas.
		for (Tuple<Listing, ListingQuotaBackupData> listdata : data.getBackupListings()) 
		{
			Listing backupListing = (Listing) listdata.right().getBackupItem();
			BaseItemDeleteHelper.rebuildListingRef(listdata.left(), backupListing, listdata.right());
			BaseItemDeleteHelper.afterRecoverListing(out, redoItem);
		}
	}
	
}
