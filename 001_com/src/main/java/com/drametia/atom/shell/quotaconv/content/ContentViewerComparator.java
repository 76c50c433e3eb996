/*
 * Orders content rows so that materials whose RCJ type is "Z" or "SB" come before all other
 * materials, but only when the global parameter CONTENT_ZC_SB_FIRST is true. Otherwise it returns
 * 0, which keeps the order the viewer already has.
 */
package com.drametia.atom.shell.quotaconv.content;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class ContentViewerComparator extends ViewerSorter {

	List<String> rcjTypes = CollectionUtil.createList(new String[] {"Z","SB"});
	/**
	 *  compare  materials
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		
		boolean zcsbFirst = GlobalParams.getParams().getBoolParam("CONTENT_ZC_SB_FIRST", false);
		if (!zcsbFirst) {
			return 0;
		}
		
		if (e1 instanceof Content && e2 instanceof  Content) {
			return contentCompare(viewer,(Content)e1,(Content)e2);
		}
		return 0;
	}
	
	/**
	 * Two rows in the same group, or a row without a material, compare as equal and keep their
	 * relative order; only a prioritised type against any other type returns -1 or 1.
	 */
	private int contentCompare(Viewer viewer,Content content1,  Content content2){
		Material material1 = content1.getMaterial();
		Material material2 = content2.getMaterial();
		if (material1 == null || material2 == null) {
			return 0;
		}
		String rcjType1 = material1.getRCJType();
		String rcjType2 = material2.getRCJType();
		
		if (rcjTypes.contains(rcjType1) && rcjTypes.contains(rcjType2)) {
			return 0;
		}
		else if (rcjTypes.contains(rcjType1)) {
			return -1;
		}
		else if (rcjTypes.contains(rcjType2)) {
			return 1;
		}
		return 0;
		
	}	
	
	
}
