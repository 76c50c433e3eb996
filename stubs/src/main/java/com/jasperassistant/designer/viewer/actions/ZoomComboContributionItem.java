/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.IReportViewerListener;

import java.text.DecimalFormat;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A tool bar combo of zoom steps ("100%"); choosing a step or typing a percentage and Enter zooms
 * the viewer to it.
 */
public class ZoomComboContributionItem extends ContributionItem implements IReportViewerListener {

	private static final DecimalFormat PERCENT = new DecimalFormat("####%");

	private final IReportViewer viewer;

	private Combo combo;

	private ToolItem toolItem;

	public ZoomComboContributionItem(IReportViewer viewer) {
		this.viewer = viewer;
		viewer.addReportViewerListener(this);
	}

	@Override
	public void fill(ToolBar parent, int index) {
		toolItem = index >= 0 ? new ToolItem(parent, SWT.SEPARATOR, index) : new ToolItem(parent, SWT.SEPARATOR);
		combo = new Combo(parent, SWT.DROP_DOWN);
		for (float level : viewer.getZoomLevels()) {
			combo.add(PERCENT.format(level));
		}
		combo.addListener(SWT.Selection, e -> applyText());
		combo.addListener(SWT.DefaultSelection, e -> applyText());
		combo.addListener(SWT.FocusOut, e -> refresh());
		toolItem.setWidth(Math.max(80, combo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x));
		toolItem.setControl(combo);
		refresh();
	}

	private void applyText() {
		String typed = combo.getText().trim().replace("%", "").trim();
		try {
			float percent = Float.parseFloat(typed);
			if (percent > 0) {
				viewer.setZoom(percent / 100f);
			}
		} catch (NumberFormatException e) {
			// not a percentage: show the current zoom again
		}
		refresh();
	}

	private void refresh() {
		if (combo == null || combo.isDisposed()) {
			return;
		}
		combo.setEnabled(viewer.hasDocument());
		combo.setText(PERCENT.format(viewer.getZoom()));
	}

	@Override
	public void viewerStateChanged(IReportViewer reportViewer) {
		refresh();
	}

	@Override
	public void dispose() {
		viewer.removeReportViewerListener(this);
		if (toolItem != null && !toolItem.isDisposed()) {
			toolItem.dispose();
		}
		if (combo != null && !combo.isDisposed()) {
			combo.dispose();
		}
		super.dispose();
	}
}
