/*
 * Undoable command that edits one row of a listing's feature table, meaning its name, value and
 * whether the name is included, and then rebuilds the listing's text feature lines from the whole
 * table. The old row values are captured in the constructor, while the old feature lines are
 * captured on each execute. undo restores both.
 */
package com.drametia.atom.shell.command.projectfeature;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.util.List;

public class ModifyListingFeatureTableCommand extends UndoableCommand {

	protected ListingFeature listingFeature;
	private String oldName;
	private String newName;
	private String oldValue;
	private String newValue;
	private boolean oldIsContaiName;
	private boolean newIsContaiName;
	protected Listing listing;

	private List<String> dataBackup;

	/**
	 * 
	 * <br>
	 * @param listing 修改的清单对象
	 * @param listingFeature 要修改的清单项目特征
	 * @param newName 新的特征名称
	 * @param newValue 新的特征值
	 * @param newIsContaiName 是否包含特征名称
	 */
	public ModifyListingFeatureTableCommand(Listing listing,ListingFeature listingFeature,String newName,String newValue,boolean newIsContaiName) {
		this.listing = listing;
		this.listingFeature = listingFeature;
		// The old row state is read here at construction, not in execute, so undo returns the row
		// to its state when the command was created.
		this.oldName = listingFeature.getName();
		this.oldValue = listingFeature.getValue();
		this.oldIsContaiName = listingFeature.isContain();
		this.newIsContaiName = newIsContaiName;
		this.newName = newName;
		this.newValue = newValue;
	}

	@Override
	public Result execute() {
		if (listing == null) {
			Result fail = new Result();
			fail.setMessage("清单为空,执行或重做失败");
			return fail;
		}
		backup();
		// The row must be updated before the feature lines are rebuilt below, or the rebuilt lines
		// would still show the old value.
		listingFeature.setName(newName);
		listingFeature.setValue(newValue);
		listingFeature.setContain(newIsContaiName);
		ListingFeatureTableGenerateUtil featureTableUtil = new ListingFeatureTableGenerateUtil();
		// 将项目特征value值自动填入到项目特征整理List<String>
		listing.setFeatures(featureTableUtil.getFeatureWithNumber(listing.getFeatureList()));
		return Result.ok();
	}

	
	private void backup(){
        dataBackup = listing.getFeatures();
    }
	@Override
	public String getDescription() {
		// Built on each call from the listing's current name.
		return "修改清单项目特征[" + listing.getName() + "]的项目特征";
	}

	@Override
	public Result undo() {
		if (listing == null) {
			return Result.fail("清单不存在,撤销失败");
		}
		// The row is restored before the saved lines are put back, so the table and the lines
		// agree again.
		listingFeature.setName(oldName);
		listingFeature.setValue(oldValue);
		listingFeature.setContain(oldIsContaiName);
		listing.setFeatures(dataBackup);
		return Result.ok();
	}
}
