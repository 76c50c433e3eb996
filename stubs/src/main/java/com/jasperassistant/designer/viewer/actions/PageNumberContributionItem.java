/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.IReportViewerListener;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A tool bar field showing "page / pages"; typing a page number and Enter shows that page.
 */
public class PageNumberContributionItem extends ContributionItem implements IReportViewerListener {

	private final IReportViewer viewer;

	private Text text;

	private ToolItem toolItem;

	public PageNumberContributionItem(IReportViewer viewer) {
		this.viewer = viewer;
		viewer.addReportViewerListener(this);
	}

	@Override
	public void fill(ToolBar parent, int index) {
		toolItem = index >= 0 ? new ToolItem(parent, SWT.SEPARATOR, index) : new ToolItem(parent, SWT.SEPARATOR);
		text = new Text(parent, SWT.BORDER | SWT.CENTER);
		text.addListener(SWT.DefaultSelection, e -> gotoTypedPage());
		text.addListener(SWT.FocusOut, e -> refresh());
		text.addListener(SWT.FocusIn, e -> {
			if (viewer.hasDocument()) {
				text.setText(String.valueOf(viewer.getPageIndex() + 1));
				text.selectAll();
			}
		});
		text.setText("0000 / 0000");
		toolItem.setWidth(Math.max(80, text.computeSize(SWT.DEFAULT, SWT.DEFAULT).x));
		toolItem.setControl(text);
		refresh();
	}

	private void gotoTypedPage() {
		String typed = text.getText().trim();
		int slash = typed.indexOf('/');
		if (slash >= 0) {
			typed = typed.substring(0, slash).trim();
		}
		try {
			viewer.setPageIndex(Integer.parseInt(typed) - 1);
		} catch (NumberFormatException e) {
			// not a page number: show the current page again
		}
		refresh();
	}

	private void refresh() {
		if (text == null || text.isDisposed()) {
			return;
		}
		text.setEnabled(viewer.hasDocument());
		text.setText(viewer.hasDocument() ? (viewer.getPageIndex() + 1) + " / " + viewer.getPageCount() : "");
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
		if (text != null && !text.isDisposed()) {
			text.dispose();
		}
		super.dispose();
	}
}
