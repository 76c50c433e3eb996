/*
 * Contract for managing ReportSchemeItems: read the print scheme, add to and refresh the list, and
 * update the selected scheme.
 */
package com.drametia.atom.shell.report.jasper.listener;

import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;

public interface IReportSchemeIntf {
	
	ReportSchemeItem  getPrintScheme();
	
	void addScheme2List(ReportSchemeItem newData);
	
	void refreshSchemeList();

	void updateSelectScheme(ReportSchemeItem itemRoot);

}
