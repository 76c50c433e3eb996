/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

/**
 * Zooms so that the page width fits the visible area.
 */
public class ZoomFitPageWidthAction extends ReportViewerAction {

	public ZoomFitPageWidthAction(IReportViewer viewer) {
		super(viewer, "适合宽度");
	}

	@Override
	protected boolean calculateEnabled() {
		IReportViewer viewer = getReportViewer();
		return viewer.hasDocument();
	}

	@Override
	public void run() {
		IReportViewer viewer = getReportViewer();
		viewer.setZoom(viewer.getFitPageWidthZoom());
	}
}
