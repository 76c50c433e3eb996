/*
 * Removes the features at the selected indexes from a listing's feature list. In table mode, it
 * also regenerates the listing's numbered features value from the remaining entries. Undo calls
 * restoreFeatures on a ListingFeatureCommandUtil built in the constructor, before any removal. In
 * table mode, undo also puts back the saved features value.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.shell.command.util.ListingFeatureCommandUtil;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 删除清单项目特征命令
 */
public class DelListingFeatureCommand  extends UndoableCommand {

	private Listing listing;
	private List<Integer> selectedIndexs;
	private ListingFeatureCommandUtil commandUtil;

	private boolean isTableModel;
	private List<String> dataBackup;
	
	public DelListingFeatureCommand(Listing listing, List<Integer> selectedIndexs, Boolean isTableModel) {
		this.listing = listing;
		this.selectedIndexs = selectedIndexs;
		this.isTableModel = isTableModel;
		commandUtil = new ListingFeatureCommandUtil(listing);
	}
	
	@Override
	public Result execute() {
		List<ListingFeature> featureList = listing.getFeatureList();
		if(CollectionUtil.isEmpty(featureList)){
			// An empty feature list fails at once, before anything is removed or saved.
			return Result.fail("无项目特征可删除");
		}
		//特征编号一开始是0
		for(int i = selectedIndexs.size() -1 ; i > -1 ; i--){
			int integer = selectedIndexs.get(i);
			// The primitive int selects List.remove(int index), not remove(Object).
			featureList.remove(integer);
		}
		if(isTableModel) {
			// Saves the features value before it is replaced two lines below; undo restores
			// exactly this value.
			backup();
			ListingFeatureTableGenerateUtil listingFeatureUtil = new ListingFeatureTableGenerateUtil();
			listing.setFeatures(listingFeatureUtil.getFeatureWithNumber(featureList));
		}
		return Result.ok();
	}
	private void backup() {
		dataBackup = listing.getFeatures();
	}
	@Override
	public Result undo() {
		commandUtil.restoreFeatures();
		if(isTableModel) {
			listing.setFeatures(dataBackup);
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "删除选中的项目特征";
	}

}
