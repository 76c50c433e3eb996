/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * A viewer of the pages of a filled report: the document shown, the current page and the zoom.
 */
public interface IReportViewer {

	/** @return the document shown, or null */
	JasperPrint getDocument();

	/** Shows the document from its first page. */
	void setDocument(JasperPrint document);

	/**
	 * Shows no document; the reason (may be null) is shown in its place.
	 */
	void unsetDocument(String reason);

	/** @return whether a document with pages is shown */
	boolean hasDocument();

	/** @return the number of pages of the document, 0 without one */
	int getPageCount();

	/** @return the index of the page shown (0 based) */
	int getPageIndex();

	/** Shows the page; an index out of range is brought into range. */
	void setPageIndex(int pageIndex);

	/** @return the zoom factor (1 is 1 pixel per report point) */
	float getZoom();

	/** Sets the zoom factor (limited to the viewer's range). */
	void setZoom(float zoom);

	/** @return the zoom at which the whole page fits the visible area */
	float getFitPageZoom();

	/** @return the zoom at which the page width fits the visible area */
	float getFitPageWidthZoom();

	/** @return the zoom steps offered, ascending */
	float[] getZoomLevels();

	void addReportViewerListener(IReportViewerListener listener);

	void removeReportViewerListener(IReportViewerListener listener);
}
