/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer;

/**
 * Told when the viewer's document, page or zoom changes.
 */
public interface IReportViewerListener {

	void viewerStateChanged(IReportViewer viewer);
}
