/*
 * Exposes a ReportData tree to a tree viewer: a node's children are its item list, and hasChildren
 * agrees with getChildren.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

public class ReportDataContentProvider extends CommonContentProvider {

	@Override
	public Object[] getChildren(Object element) {
		if(!(element instanceof ReportData))
			return null;
		ReportData data=(ReportData)  element;
		// Leaves and elements that are not ReportData return null rather than an empty array.
		if(data.isEmpty())
			return null;
		
		return data.getItemList().toArray();
	}

	public boolean hasChildren(Object element) {
		if(element instanceof ReportData)		
			return !((ReportData)element).isEmpty();		
		return false;
	}
	
}
