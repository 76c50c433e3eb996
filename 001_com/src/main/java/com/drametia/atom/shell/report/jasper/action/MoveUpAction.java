/*
 * Print-list action that moves the focused report item one place up within its parent. The base
 * PrintListAction finds and checks the item beforehand, and afterwards flags or saves the parent
 * scheme and refreshes the view.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.listener.IReportItemSelectionListener;
import com.drametia.basic.ui.widget.intf.IUpdateUINotify;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.resource.ImageDescriptor;

public class MoveUpAction extends PrintListAction {
	private static final String ACTION_TEXT = "上移";
	
	/**
	 * selectionListener 必须实现 IUpdateUINotify 接口
	 */
	public <E extends IReportItemSelectionListener & IUpdateUINotify> MoveUpAction(E selectionListener) {
		super(selectionListener);
		setText(ACTION_TEXT);
		setToolTipText("上移报表");
		ImageDescriptor imageDesc = ShareIcons.getImageDesc("上移.png");
		setImageDescriptor(imageDesc);
	}
	
	protected void doAction(ReportData parent,ReportItem focusItem){
		// Only the move itself happens here, because doRun has already confirmed that both the
		// item and its parent are non-null.
		parent.moveUp(focusItem);
	}
}
