/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only.
 */
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Prints the viewer's document, after the system print dialog.
 */
public class PrintAction extends ReportViewerAction {

	public PrintAction(IReportViewer viewer) {
		super(viewer, "打印");
	}

	@Override
	public void run() {
		try {
			JasperPrintManager.printReport(getReportViewer().getDocument(), true);
		} catch (JRException e) {
			Display display = Display.getCurrent();
			MessageDialog.openError(display == null ? null : display.getActiveShell(), getText(), e.getMessage());
		}
	}
}
