/*
 * Undoable command that switches a listing between standard and table editing of its features.
 * execute records the old mode and stores the new one. When switching to table mode it also saves
 * the current feature table and builds a new one from the feature text with
 * ListingFeatureTableGenerateUtil. undo restores the mode and, for table mode, the saved table.
 */
package com.drametia.atom.shell.command.projectfeature;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.util.List;

public class ModifyListingFeatureShowModelCommand extends UndoableCommand {

	private Listing listing;
	private boolean isTableModel;
	private boolean dataBackup;// 修改前的编辑方式
	private List<ListingFeature> dataBackupListingFeature;// 修改前的项目特征列表
	private String description;
	private String feature;
	
	private String pattern;
	
	public ModifyListingFeatureShowModelCommand(Listing listing, boolean isTableModel, String strFeature) {
		this.listing = listing;
		this.isTableModel = isTableModel;
		this.feature = strFeature;
		
		description = new StringBuilder("设置清单[").append(listing.getName()).append("]的项目特征描述编辑方式").toString();
	}

	private void backup() {
		// The old mode is always saved. The feature table is saved only when the command switches
		// to table mode, since only then is the table replaced.
		dataBackup = listing.isFeatureStandardModel();
		if(isTableModel)
			dataBackupListingFeature = listing.getFeatureList();
	}

	@Override
	public Result execute() {
		if (listing == null) {
			Result fail = new Result();
			fail.setMessage("清单为空,执行或重做失败");
			return fail;
		}
		backup();
		// The mode is set before the table is built, so the listing is already in table mode when
		// ListingFeatureTableGenerateUtil reads it.
		listing.setFeatureStandardModel(isTableModel);
		if (isTableModel) {
			ListingFeatureTableGenerateUtil listingFeatureUtil = new ListingFeatureTableGenerateUtil(listing,feature);
			listing.setFeatureList(listingFeatureUtil.getListingFeatureTable());
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() {
		if (listing == null) {
			return Result.fail("清单不存在,撤销失败");
		}
		listing.setFeatureStandardModel(dataBackup);
		// This tests the command's target mode, not the saved one, so the table is restored
		// exactly when execute replaced it.
		if (isTableModel) {
			listing.setFeatureList(dataBackupListingFeature);
		}
		return Result.ok();
	}
}
