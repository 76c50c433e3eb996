/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.IReportViewerListener;

import org.eclipse.jface.action.Action;

/**
 * An action on a report viewer; enabled while it can act on the viewer's current state.
 */
public abstract class ReportViewerAction extends Action implements IReportViewerListener {

	private final IReportViewer reportViewer;

	protected ReportViewerAction(IReportViewer viewer, String text) {
		super(text);
		setToolTipText(text);
		this.reportViewer = viewer;
		viewer.addReportViewerListener(this);
		update();
	}

	public IReportViewer getReportViewer() {
		return reportViewer;
	}

	@Override
	public void viewerStateChanged(IReportViewer viewer) {
		update();
	}

	/** Enables or disables the action for the viewer's state. */
	public void update() {
		setEnabled(calculateEnabled());
	}

	/** @return whether the action can act now */
	protected boolean calculateEnabled() {
		return reportViewer.hasDocument();
	}
}
