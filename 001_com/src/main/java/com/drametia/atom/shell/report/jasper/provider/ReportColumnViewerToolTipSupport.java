/*
 * Exposes ColumnViewerToolTipSupport through a public constructor that passes the viewer, style
 * and manual-activation flag straight to the base class, adding no behavior.
 */
package com.drametia.atom.shell.report.jasper.provider;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;

public class ReportColumnViewerToolTipSupport extends ColumnViewerToolTipSupport {

	public ReportColumnViewerToolTipSupport(ColumnViewer viewer, int style, boolean manualActivation) {
		super(viewer, style, manualActivation);
	}

}
