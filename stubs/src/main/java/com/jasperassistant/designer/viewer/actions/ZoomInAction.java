/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

/**
 * Zooms in to the next larger zoom step.
 */
public class ZoomInAction extends ReportViewerAction {

	public ZoomInAction(IReportViewer viewer) {
		super(viewer, "放大");
	}

	@Override
	protected boolean calculateEnabled() {
		IReportViewer viewer = getReportViewer();
		return viewer.hasDocument() && viewer.getZoom() < viewer.getZoomLevels()[viewer.getZoomLevels().length - 1];
	}

	@Override
	public void run() {
		IReportViewer viewer = getReportViewer();
		float zoom = viewer.getZoom();
		for (float level : viewer.getZoomLevels()) {
			if (level > zoom + 0.001f) {
				viewer.setZoom(level);
				return;
			}
		}
	}
}
