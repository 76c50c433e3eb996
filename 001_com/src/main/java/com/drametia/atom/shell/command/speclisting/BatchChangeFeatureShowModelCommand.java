/*
 * An undoable, progress-reporting command that switches a batch of listings between table and text
 * editing of their features. execute first snapshots the feature list of each listing whose mode
 * differs from the target. It then flips those listings and, when the target is table mode,
 * regenerates each feature table from its listing. undo walks the snapshot, flips each listing
 * back, and restores the saved list when returning to text mode. Both progress counts equal the
 * number of snapshotted listings.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.shell.command.item.BatchSetFeatureItem;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

public class BatchChangeFeatureShowModelCommand extends UndoableCommand implements IProgressCommand {

	private List<Listing> listings;
	private IProgressTool progressTool;
	private boolean isTableModel;
	/**
	 * tuples<清单, 清单特征表>
	 */
	private Tuples<Listing, List<ListingFeature>> tuples = Tuples.create();
	private String description;
	
	public BatchChangeFeatureShowModelCommand(BatchSetFeatureItem batchSetFeatureItem, boolean tableModel) {
		listings = batchSetFeatureItem.getListings();
		isTableModel = tableModel;
		progressTool = batchSetFeatureItem.getProgressTool();
		if(tableModel)
		{
			description = "批量设置清单项目特征为表格编辑模式";
		}else{
			description = "批量设置清单项目特征为文本编辑模式";
		}
	}
	
	/**
	 * This constructor leaves the progress tool unset, so one must be given through
	 * setProgressTool before undo, which reports progress without a null check.
	 */
	public BatchChangeFeatureShowModelCommand(List<Listing> listingList, boolean tableModel) {
		listings = listingList;
		isTableModel = tableModel;
		if(tableModel)
		{
			description = "批量设置清单项目特征为表格编辑模式";
		}else{
			description = "批量设置清单项目特征为文本编辑模式";
		}
	}
	
	@Override
	public Result execute() {
		ListingFeatureTableGenerateUtil listingFeatureUtil = new ListingFeatureTableGenerateUtil();
		backup();
		for(Listing listing : listings)
		{
			// Listings already in the target mode are skipped here and in backup, so only listings
			// that change are touched and later undone.
			if(listing.isFeatureStandardModel() == this.isTableModel)
				continue;
			listing.setFeatureStandardModel(isTableModel);
			if(isTableModel)
			{
				listing.setFeatureList(listingFeatureUtil.getListingFeatureTableByListing(listing));
			}
		}
		return Result.ok();
	}

	private void backup() {
		for(Listing listing : listings)
		{
			if(listing.isFeatureStandardModel() == isTableModel)
				continue;
			List<ListingFeature> features = CollectionUtil.createList();
			if(!CollectionUtil.isEmpty(listing.getFeatureList()))
			{
				features.addAll(listing.getFeatureList());
			}
			tuples.add(listing, features);	
		}
	}
	
	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() {
		for(Tuple<Listing, List<ListingFeature>> tuple : tuples)
		{
			// Negating the current mode gives the earlier one, because execute only flipped
			// listings that were backed up. For example, a text listing switched to table mode
			// returns to text here and gets its saved list back. Going back to table mode needs no
			// list, since switching to text left the list unchanged.
			boolean oldModel = !tuple.left().isFeatureStandardModel();
			tuple.left().setFeatureStandardModel(oldModel);
			if(oldModel == false)
			{
				List<ListingFeature> backupList = tuple.right();
				// A fresh copy is set so the listing does not share the backup list.
				List<ListingFeature> featureList = CollectionUtil.createList();
				if(!CollectionUtil.isEmpty(backupList))
				{
					featureList.addAll(backupList);
				}
				tuple.left().setFeatureList(featureList);
			}
			progressTool.updateProgress(1);
		}
		return Result.ok();
	}
	
	public String getRedoTaskName() {
		return "批量设置清单项目特征编辑模式中…";
	}

	public int getRedoWorkCount() {
		return tuples.size();
	}

	public String getUndoTaskName() {
		return "撤销设置清单项目特征编辑模式中…";
	}

	public int getUndoWorkCount() {
		return tuples.size();
	}

	@Override
	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

}
