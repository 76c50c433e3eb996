/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

/**
 * Shows the page before the current one.
 */
public class PreviousPageAction extends ReportViewerAction {

	public PreviousPageAction(IReportViewer viewer) {
		super(viewer, "上一页");
	}

	@Override
	protected boolean calculateEnabled() {
		IReportViewer viewer = getReportViewer();
		return viewer.hasDocument() && viewer.getPageIndex() > 0;
	}

	@Override
	public void run() {
		IReportViewer viewer = getReportViewer();
		viewer.setPageIndex(viewer.getPageIndex() - 1);
	}
}
