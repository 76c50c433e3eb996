/*
 * Removes reports from the print list after the user picks one of three scopes in an option dialog
 * and confirms. doRun finds the list's parent container through the first item. doDelete removes
 * the chosen items from that container and reports success, and only then is afterDoAction called
 * with the same parent.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.report.jasper.ReportOptionDialog;
import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.listener.IReportItemSelectionListener;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.intf.IUpdateUINotify;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class RemoveReportAction extends PrintListAction {

	private static final String ACTION_TEXT = "移除";

	public <E extends IReportItemSelectionListener & IUpdateUINotify> RemoveReportAction(
			E selectionListener) {
		super(selectionListener);
		// 菜单文字
		setText(ACTION_TEXT);
		// 鼠标经过弹出菜单
		setToolTipText("从打印列表中移除报表");
		// 菜单ICON
		ImageDescriptor imageDesc = ShareIcons.getImageDesc("delete.gif");
		setImageDescriptor(imageDesc);
	}

	/**
	 * 提供删除方式选择（删除选中的报表框、删除勾选的报表框、清空打印列表）
	 */
	@Override
	protected void doRun() {
		// Nothing happens without a listener, with an empty list, or when the first item has no
		// parent.
		if (selectionListener == null) {
			return;
		}
		List<ReportItem> rptItems = selectionListener.getItems();
		if (CollectionUtil.isEmpty(rptItems)) {
			return;
		}
		ReportItem firstItem = rptItems.get(0);
		// The first item's parent is used as the container for every removal, whichever scope is
		// chosen.
		ReportData parent = firstItem.getParent();
		if (parent == null) {
			return;
		}
		if (doDelete(parent, firstItem)) {
			this.afterDoAction(parent);
		}

	}

	/**
	 * 提供删除方式选择（删除选中的报表框、删除勾选的报表框、清空打印列表）
	 */
	protected boolean doDelete(ReportData parent, ReportItem focusItem) {
		// The switch below maps return codes 2, 3 and 4 to the three option labels in the order
		// they are passed here; any other code, such as closing the dialog, cancels.
		ReportOptionDialog dialog = new ReportOptionDialog(
				ShellUtils.getActiveShell(), "删除报表", "删除选项", "删除鼠标选中报表",
				"删除勾选的报表", "清空打印列表");
		dialog.open();
		int returnCode = dialog.getReturnCode();
		List<ReportItem> selectItems = null;// 执行删除集合
		String delMsg = "";
		switch (returnCode) {
		case 2:// 删除选中报表
			selectItems = selectionListener.getSelectItems();
			delMsg = "确认要删除选中的报表？";
			break;
		case 3:// 删除勾选报表
			selectItems = selectionListener.getCheckedItems();
			delMsg = "确认要删除勾选的报表？";
			break;
		case 4:// 清空打印列表
			selectItems = selectionListener.getItems();
			delMsg = "确认要清空打印列表？";
			break;
		default:
			return false;
		}
		// The same "nothing checked" message is shown for every scope when its list is empty.
		if (CollectionUtil.isEmpty(selectItems)) {
			DialogAssistant.openInfomation("尚未勾选报表，请选择要删除的报表。");
			return false;
		}

		if (!DialogAssistant.openConfirm(delMsg)) {
			return false;
		}
		for (ReportItem ri : selectItems) {
			// Removal goes through the parent, which owns the items; returning true then lets
			// doRun call afterDoAction.
			parent.remove(ri);
		}
		return true;
	}
}
