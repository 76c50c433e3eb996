/*
 * Toolbar action that exports the selected reports to an Excel file: it asks the print list's
 * controller for its Excel selection listener and fires it directly.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.report.jasper.PrintListComposite;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ExportExcelAction extends Action {
	private static final String ACTION_TEXT = "导出Excel";
	
	private PrintListComposite printListComposite;

	public ExportExcelAction(PrintListComposite printListComposite) {
		this.setText("导出Excel");

		this.setToolTipText("导出选择报表到Excel文件");
		ImageDescriptor imageDesc = ShareIcons.getImageDesc(getClass(), "icons/r_xls.png");
		this.setImageDescriptor(imageDesc);
		
		this.printListComposite = printListComposite;
	}
	
	public void run() {
		
		//免费用户无法运行此功能
		if(FunctionSwitcherFactory.getFuncSwitch().isFreeUser("打印")){
			return  ;
		}
		
		// widgetSelected is called with a null event, so the listener the controller builds must
		// not read its event.
		printListComposite.getCompositeCtrl().buildExcelSelectionListener().widgetSelected(null);
	}

}
