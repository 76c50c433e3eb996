/*
 * Toolbar action that opens the report-library dialog so that reports can be added to the print
 * list.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.report.jasper.PrintListComposite;
import com.drametia.atom.shell.report.jasper.ReportDialog;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.Action;

public class AddReport2PrintListAction extends Action {

	private PrintListComposite printListComposite;

	public AddReport2PrintListAction(PrintListComposite printListComposite) {
		setText("添加");
		setToolTipText("从报表库中添加报表");
		this.setImageDescriptor(ShareIcons.getImageDesc(getClass(), "icons/r_add.png"));

		this.printListComposite = printListComposite;
	}
	
	public void run() {

		// The list composite supplies the parent shell and is also given to the dialog.
		ReportDialog reportDialog = new ReportDialog(printListComposite.getShell(), printListComposite);
		
		// The list's controller is handed to the dialog before open() so that the dialog works
		// through the same controller.
		reportDialog.setReportCompositeCtrl(printListComposite.getCompositeCtrl());

		reportDialog.open();

	}

}
