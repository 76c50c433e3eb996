/*
 * Toolbar action that starts printing of the print list. It does nothing when the function switch
 * reports a free user for "打印". Otherwise it asks the composite's controller for its print
 * selection listener and fires it.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.report.jasper.PrintListComposite;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 打印报表
 *
 */
public class PrintReportAction extends Action {

	private static final String ACTION_TEXT = "打印报表";

	/**
	 * 打印界面
	 */
	private PrintListComposite printListComposite;

	public PrintReportAction(PrintListComposite printListComposite) {
		// 菜单文字
		setText(ACTION_TEXT);
		// 鼠标经过弹出菜单
		setToolTipText(ACTION_TEXT);
		// 菜单ICON
		ImageDescriptor imageDesc = ShareIcons.getImageDesc(getClass(),
				"icons/r_print.png");
		setImageDescriptor(imageDesc);

		this.printListComposite = printListComposite;
	}

	/**
	 * 打印报表
	 */
	@Override
	public void run() {
		// 权限控制
		if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser("打印")) {
			// Free users get a silent no-op, with no message shown.
			return;
		}

		// The listener is called directly with a null event, so the print path runs without any
		// widget being selected.
		this.printListComposite.getCompositeCtrl()
				.buildPrintSelectionListener().widgetSelected(null);
	}

}
