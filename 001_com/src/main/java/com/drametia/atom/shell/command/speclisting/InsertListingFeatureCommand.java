/*
 * Inserts one blank, user-defined feature row into a listing's feature list at a given index, and
 * undoes it. In table mode the listing's feature text is regenerated from the list after the
 * insert, and the previous text is kept for undo. The feature list itself is restored through a
 * ListingFeatureCommandUtil created with the listing at construction.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.shell.command.util.ListingFeatureCommandUtil;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.OperationType;

import java.util.ArrayList;
import java.util.List;

public class InsertListingFeatureCommand extends UndoableCommand {

	private Listing listing;
	private int insertIndex;
	private OperationType operationType;
	private boolean isContain;
	private List<String> dataBackup;
	private ListingFeatureCommandUtil commandUtil;

	public InsertListingFeatureCommand(Listing listing, int insertIndex, OperationType operationType,
			boolean isTableModel) {
		super();
		this.listing = listing;
		this.insertIndex = insertIndex;
		this.operationType = operationType;
		this.isContain = isTableModel;
		// Created before execute changes anything; undo relies on it to restore the feature list.
		commandUtil = new ListingFeatureCommandUtil(listing);
	}

	@Override
	public Result execute() {
		backup();
		List<ListingFeature> featureList = listing.getFeatureList();
		if (featureList == null) {
			featureList = new ArrayList<ListingFeature>();
			listing.setFeatureList(featureList);
		}
		//新增一个行
		ListingFeature feature = new ListingFeature();
		feature.setName("");
		feature.setValue("");
		feature.setUser(true);
		feature.setContain(isContain);
		// insertIndex must lie between 0 and the list size or List.add throws
		// IndexOutOfBoundsException; when the list was just created, only 0 is valid.
		featureList.add(insertIndex, feature);
		if (isContain) {
			//表格格式
			ListingFeatureTableGenerateUtil featureTableUtil = new ListingFeatureTableGenerateUtil();
			listing.setFeatures(featureTableUtil.getFeatureWithNumber(listing.getFeatureList()));
		}
		return Result.ok();
	}

	private void backup() {
		if (isContain) {
			// Only table mode keeps the previous feature text, since only table mode rewrites it.
			dataBackup = listing.getFeatures();
		}
	}

	@Override
	public Result undo() {
		commandUtil.restoreFeatures();
		if (isContain) {
			listing.setFeatures(dataBackup);
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return operationType == OperationType.ADD ? "添加清单项目特征" : "插入清单项目特征";
	}

}
