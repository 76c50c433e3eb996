/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

/**
 * Shows the last page.
 */
public class LastPageAction extends ReportViewerAction {

	public LastPageAction(IReportViewer viewer) {
		super(viewer, "末页");
	}

	@Override
	protected boolean calculateEnabled() {
		IReportViewer viewer = getReportViewer();
		return viewer.hasDocument() && viewer.getPageIndex() < viewer.getPageCount() - 1;
	}

	@Override
	public void run() {
		IReportViewer viewer = getReportViewer();
		viewer.setPageIndex(viewer.getPageCount() - 1);
	}
}
