/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

/**
 * Zooms to actual size (one pixel per report point).
 */
public class ZoomActualSizeAction extends ReportViewerAction {

	public ZoomActualSizeAction(IReportViewer viewer) {
		super(viewer, "实际大小");
	}

	@Override
	protected boolean calculateEnabled() {
		IReportViewer viewer = getReportViewer();
		return viewer.hasDocument();
	}

	@Override
	public void run() {
		IReportViewer viewer = getReportViewer();
		viewer.setZoom(1f);
	}
}
