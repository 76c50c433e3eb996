/*
 * Saves the controller's current print scheme under a new user-entered name as a user scheme. On
 * success it reloads the scheme by its new name, adds it to the scheme list, selects it and shows
 * a confirmation.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.report.dialog.InputSchemeNameDialog;
import com.drametia.atom.shell.report.jasper.PrintListComposite;
import com.drametia.atom.shell.report.jasper.ReportCompositeCtrl;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;

public class SaveAsSchemaAction extends Action {

	private static final String ACTION_TEXT = "另存为";

	private PrintListComposite printListCmp;

	public SaveAsSchemaAction(PrintListComposite printListCmp) {
		// 菜单文字
		setText(ACTION_TEXT);
		// 菜单ICON
		ImageDescriptor imageDesc = ShareIcons.getImageDesc("另存s.png");
		setImageDescriptor(imageDesc);
		// 鼠标经过弹出菜单
		setToolTipText("另存打印列表为用户方案");

		this.printListCmp = printListCmp;
	}

	@Override
	public void run() {

		ReportCompositeCtrl schemeIntf = printListCmp.getCompositeCtrl();
		if (schemeIntf == null) {
			return;
		}
		ReportSchemeItem schemeItem = schemeIntf.getPrintScheme();
		if (schemeItem == null) {
			return;
		}
		// 工程方案不直接修改，另存其副本
		if ("工程打印方案".equals(schemeItem.getName())) {
			try {
				schemeItem = schemeItem.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}

		}

		ReportManager rptMgr = ReportManager.getInstance();
		InputSchemeNameDialog dialog = new InputSchemeNameDialog(
				printListCmp.getShell());
		// Cancelling the dialog or entering an empty name returns before any field is changed.
		if (dialog.open() != Window.OK) {
			return;
		}
		String newName = dialog.getNewName();
		if (StringUtil.isStringEmptyOrNull(newName)) {
			return;
		}
		// The remark "用户方案" set here is the same group name used in the lookup after saving, so
		// the two strings must stay equal.
		schemeItem.setName(newName);
		schemeItem.setSystemed(false);
		schemeItem.setVersion(1);
		schemeItem.setRemark("用户方案");
		// The list is updated only if saving succeeds, but the modified flag is cleared below in
		// either case.
		if (rptMgr.saveScheme(schemeItem)) {
			ReportSchemeItem addScheme = rptMgr.getSchemeItemByName("用户方案",
					schemeItem.getName());
			schemeIntf.addScheme2List(addScheme);
			schemeIntf.updateSelectScheme(addScheme);
			schemeIntf.refreshSchemeList();
			DialogAssistant.openInfomation(String.format("方案【%s】保存成功。",
					schemeItem.getName()));
		}
		schemeItem.setModfiy(false);
	}

	public SaveAsSchemaAction(String text, int style) {
		super(text, style);
	}

}
