/*
 * Contract for a view that exposes its ReportItems: the first selected item, all selected items,
 * the checked items and every item.
 */
package com.drametia.atom.shell.report.jasper.listener;

import com.drametia.atom.shell.report.jasper.data.ReportItem;

import java.util.List;

public interface IReportItemSelectionListener {
	
	ReportItem getFirstSelectItem();
	
	List<ReportItem> getSelectItems();
	
	List<ReportItem> getCheckedItems();
	
	List<ReportItem> getItems();

}
