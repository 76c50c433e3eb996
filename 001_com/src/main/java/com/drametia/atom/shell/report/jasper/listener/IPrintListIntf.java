/*
 * Contract for a list of reports: add one or many ReportItems, clear it, test for emptiness, and
 * read a preview item and a ReportSchemeItem.
 */
package com.drametia.atom.shell.report.jasper.listener;

import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;

import java.util.List;

public interface IPrintListIntf {
	void addReport(List<ReportItem> reportItems);
	
	void addReport(ReportItem printItem);
	
	void clear();
	
	boolean isEmpty();
	
	ReportItem getPreviewItem();
	
	ReportSchemeItem getPrintList();

}
