/*
 * Feeds a JFace tree with ReportData nodes. Each node's children come from its item list, and its
 * parent comes from getParent. ReportSchemeItems are always shown as leaves, even when they carry
 * items. Anything that is not ReportData has no children and no parent, and an empty or null item
 * list yields an empty array.
 */
package com.drametia.atom.shell.report.jasper.provider;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class ReportSchemeContentProvider extends CommonContentProvider {

	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof ReportSchemeItem)
			return new Object[0];
		if(parentElement instanceof ReportData){
			ReportData parent = (ReportData) parentElement;
			List<ReportData> children = parent.getItemList();
			if(CollectionUtil.isEmpty(children))
				return new Object[0];
			return children.toArray();
		}
		return new Object[0];
	}
	public Object getParent(Object element) {
		if(element instanceof ReportData)
			return ((ReportData)element).getParent();
		return null;
	}

	public boolean hasChildren(Object element) {
		if(!(element instanceof ReportData))
			return false;
		ReportData data = (ReportData) element;
		List<ReportData> itemList = data.getItemList();
		if(CollectionUtil.isEmpty(itemList))
			return false;
		// A ReportSchemeItem reports no children even when its item list is not empty, which
		// matches the empty array getChildren returns for it.
		return !(data instanceof ReportSchemeItem);
	}

}
