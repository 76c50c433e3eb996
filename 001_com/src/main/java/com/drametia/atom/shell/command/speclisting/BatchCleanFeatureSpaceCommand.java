/*
 * An undoable command that trims leading and trailing spaces from each line of the feature text of
 * a batch of listings. The constructor snapshots every listing's feature lines, so undo restores
 * all of them, including unchanged ones, and both work counts equal the number of listings.
 * execute trims line by line and rewrites only listings whose text changed, splitting the trimmed
 * text back into one entry per line.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.shell.command.item.BatchSetFeatureItem;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

public class BatchCleanFeatureSpaceCommand extends UndoableCommand implements IProgressCommand{
	
	private List<Listing> listings;
	private IProgressTool progressTool;
	
	/**
	 * tuples<清单，清单项目特征>
	 */
	private Tuples<Listing, List<String>> tuples = Tuples.create();
	private String description;
	
	public BatchCleanFeatureSpaceCommand(BatchSetFeatureItem batchSetFeatureItem) {
		listings = batchSetFeatureItem.getListings();
		progressTool = batchSetFeatureItem.getProgressTool();
		for(Listing listing : listings)
		{
			List<String> features = CollectionUtil.createList();
			if(!CollectionUtil.isEmpty(listing.getFeatures()))
			{
				features.addAll(listing.getFeatures());
			}
			tuples.add(listing, features);	
		}
		description = "批量清除清单项目特征空格";
	}
	
	@Override
	public Result execute() {
		for(Listing listing : listings)
		{
			String oldFeature = listing.getFeature();
			String trimFeature = getTrimFeature(oldFeature);
			// Example: " a \r\nb" trims to "a\r\nb\r\n", which differs from the original, so the
			// features become ["a", "b"].
			if(StringUtil.sameStr(oldFeature, trimFeature))
				continue;
			listing.setFeatures(fillLstFeature(trimFeature));
		}
		
			return Result.ok();
	}

	private List<String> fillLstFeature(String strFeature) {
		List<String> lstFeature = new ArrayList<String>();
		// Empty trimmed text yields null, not an empty list, as the new features.
		if("".equals(strFeature))
			return null;
		if(strFeature.indexOf("\r\n") < 0){
			lstFeature.add(strFeature.trim());
			return lstFeature;				
		}
		String[] featureArray = strFeature.split("\r\n");
		for(String feature : featureArray)
			lstFeature.add(feature.trim());
		return lstFeature;
	}
	
	private String getTrimFeature(String strFeature)
	{
		StringBuffer lstFeature = new StringBuffer();
		if(StringUtil.isStringEmptyOrNull(strFeature))
			return "";
		if(strFeature.indexOf("\r\n") < 0){
			// Single-line text is trimmed with no trailing CRLF, while multi-line text gets a CRLF
			// after every line, including the last.
			return strFeature.trim();
		}
		// split drops trailing empty strings, so a final CRLF adds no blank line.
		String[] featureArray = strFeature.split("\r\n");
		for(String feature : featureArray){
			lstFeature.append(feature.trim());
			lstFeature.append("\r\n");
		}
		return lstFeature.toString();
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public Result undo() {
		for(Tuple<Listing, List<String>> tuple : tuples)
		{
			List<String> backupList = tuple.right();
			List<String> features = CollectionUtil.createList();
			// Each listing gets a new copy so later edits do not touch the snapshot.
			if(!CollectionUtil.isEmpty(backupList))
			{
				features.addAll(backupList);
			}
			tuple.left().setFeatures(features);
			progressTool.updateProgress(1);
		}
		return Result.ok();
	}

	public String getRedoTaskName() {
		return "清除清单项目特征空格中…";
	}

	public int getRedoWorkCount() {
		return tuples.size();
	}

	public String getUndoTaskName() {
		return "撤销清除清单项目特征空格中…";
	}

	public int getUndoWorkCount() {
		return tuples.size();
	}

	@Override
	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}
}
