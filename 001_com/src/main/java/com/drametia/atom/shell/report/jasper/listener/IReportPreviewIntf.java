/*
 * Contract for a component that previews a given ReportItem.
 */
package com.drametia.atom.shell.report.jasper.listener;

import com.drametia.atom.shell.report.jasper.data.ReportItem;

public interface IReportPreviewIntf {
	
	void previewReport(ReportItem selectReportItem);

}
