/*
 * Renumbers the feature lines of a batch of listings with a String.format template and records
 * that template as a project parameter. The constructor keeps each listing's current line list for
 * undo; execute assigns each listing a new list, so the kept lists are not altered. Execute also
 * remembers the previous parameter value, which undo writes back. The enum maps template strings
 * to numbering styles.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <br>Description: 批量清单修改项目特征编号Command
 */
public class BatchSetFeatureNumberCommand extends UndoableCommand implements IProgressCommand {
	
	/**
	 * Each style holds a String.format template with one %d; STYLENONE holds plain text with no
	 * placeholder.
	 */
	public enum ListingFeatureCodeStyle{
		STYLEA("%d."),
		STYLEB("%d "), 
		STYLEC("%d、"), 
		STYLED("%d)"), 
		STYLEE("(%d)"), 
		STYLEF("%d）"), 
		STYLEG("（%d）"),
		STYLENONE("无序号");
		private String styleStr;
		private ListingFeatureCodeStyle(String styleStr){this.styleStr = styleStr;}
		public String getStyleStr(){return styleStr;}
		/**
		 * Any string matching no style maps to STYLENONE.
		 */
		public static ListingFeatureCodeStyle getStyle(String styleStr){
			for(ListingFeatureCodeStyle listingFeatureCodeStyle : ListingFeatureCodeStyle.values()){
				if(StringUtil.sameStr(styleStr, listingFeatureCodeStyle.getStyleStr())){
					return listingFeatureCodeStyle;
				}
			}
			return ListingFeatureCodeStyle.STYLENONE;
		}
		/**
		 * Returns the position in declaration order, so "%d、" gives 2. Because STYLENONE is
		 * declared last, unmatched input returns its index, 7.
		 */
		public static int getStyleIndex(String styleStr) {
			ListingFeatureCodeStyle[] values = ListingFeatureCodeStyle.values();
			for(int i=0;i<values.length;i++){
				ListingFeatureCodeStyle listingFeatureCodeStyle = values[i];
				if(StringUtil.sameStr(styleStr, listingFeatureCodeStyle.getStyleStr())){
					return i;
				}
			}
			return values.length-1;
		}
	}
	
	private IProgressTool progressTool;
	private List<Listing> listings;
	private String format;
	private String pattern;
	//undo 用
    private Tuples<Listing, List<String>> tuples = Tuples.create();
    private String oldListingFCodeStyle = "";

	public BatchSetFeatureNumberCommand(List<Listing> listings, IProgressTool progressTool, String format, String pattern){
		this.listings = listings;
		this.progressTool = progressTool;
		this.format = format;
		this.pattern = pattern;
		for(Listing listing : listings){
            this.tuples.add(listing, listing.getFeatures());
        }
	}
	
	@Override
	public Result execute() {
		// The project is reached through the first listing, so the list must not be empty, and
		// only that project's parameter is updated.
		Project project = (Project)listings.get(0).getRoot();
		IProjectParam projectParam = project.getProjectParam();
		// Read before being overwritten below so that undo can restore it.
		oldListingFCodeStyle = projectParam.getStringParam("LISTING_FEATURE_CODE_TYLE");
		for (Listing listing : listings) {
			this.setFeatureNumber(listing,format);
			progressTool.updateProgress(1);
		}
		projectParam.setStringParam("LISTING_FEATURE_CODE_TYLE", format);
		return Result.ok();
	}

	private void setFeatureNumber(Listing listing, String format) {
		List<String> features = listing.getFeatures();
		// Null or empty lists are left untouched.
		if(features == null || features.isEmpty()) return;
		List<String> newFeature = new ArrayList<String>(features.size());
		for(int i=0;i<features.size();i++){
			String feature = features.get(i);
			// Every match of the pattern regex is removed, the rest is trimmed, and the position
			// number is prefixed. For example, format "(%d)" applied to the second line "2.Paint",
			// with a pattern matching "2.", gives "(2)Paint".
			feature = String.format(format, i+1) + feature.replaceAll(pattern, "").trim();
			newFeature.add(feature);
		}
		listing.setFeatures(newFeature);
	}

	@Override
	public String getDescription() {
		return "批量设置清单项目特征序号形式";
	}

	@Override
	public Result undo() {
		for(Iterator<Tuple<Listing, List<String>>> iterator = tuples.iterator();iterator.hasNext();){
			Tuple<Listing, List<String>> tuple = iterator.next();
			List<String> backupList = tuple.right();
			tuple.left().setFeatures(backupList);
			progressTool.updateProgress(1);
		}
		// Writes back the value read by the most recent execute.
		Project project = (Project)listings.get(0).getRoot();
		IProjectParam projectParam = project.getProjectParam();
		projectParam.setStringParam("LISTING_FEATURE_CODE_TYLE", oldListingFCodeStyle);
		return Result.ok();
	}
	
	public String getRedoTaskName() {
		return "设置清单项目特征序号中…";
	}

	public int getRedoWorkCount() {
		return tuples.size();
	}

	public String getUndoTaskName() {
		return "撤销设置清单项目特征序号中…";
	}

	public int getUndoWorkCount() {
		return tuples.size();
	}

	@Override
	public void setProgressTool(IProgressTool tool) {
		this.progressTool = tool;
	}

}
