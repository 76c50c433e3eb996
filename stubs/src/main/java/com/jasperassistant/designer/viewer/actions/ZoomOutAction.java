/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

/**
 * Zooms out to the next smaller zoom step.
 */
public class ZoomOutAction extends ReportViewerAction {

	public ZoomOutAction(IReportViewer viewer) {
		super(viewer, "缩小");
	}

	@Override
	protected boolean calculateEnabled() {
		IReportViewer viewer = getReportViewer();
		return viewer.hasDocument() && viewer.getZoom() > viewer.getZoomLevels()[0];
	}

	@Override
	public void run() {
		IReportViewer viewer = getReportViewer();
		float zoom = viewer.getZoom();
		float[] levels = viewer.getZoomLevels();
		for (int i = levels.length - 1; i >= 0; i--) {
			if (levels[i] < zoom - 0.001f) {
				viewer.setZoom(levels[i]);
				return;
			}
		}
	}
}
