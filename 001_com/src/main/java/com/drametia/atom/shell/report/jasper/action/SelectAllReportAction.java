/*
 * Checks every report in the print list by setting each item's checked flag to true. It then asks
 * the update notifier to refresh the whole view once.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.listener.IReportItemSelectionListener;
import com.drametia.basic.ui.widget.intf.IUpdateUINotify;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 全选报表
 *
 */
public class SelectAllReportAction extends PrintListAction {

	private static final String ACTION_TEXT = "全选";

	public <E extends IReportItemSelectionListener & IUpdateUINotify> SelectAllReportAction(
			E selectionListener) {
		super(selectionListener);
		// 菜单文字
		setText(ACTION_TEXT);
		// 菜单ICON
		ImageDescriptor imageDesc = ShareIcons.getImageDesc(getClass(),
				"icons/r_select.png");
		setImageDescriptor(imageDesc);
		// 鼠标经过弹出菜单
		setToolTipText("选择全部报表");
	}

	/**
	 * 全选报表
	 */
	@Override
	public void run() {
		// Without a listener, or with an empty item list, the action is a no-op and no refresh
		// happens.
		if (selectionListener == null) {
			return;
		}
		List<ReportItem> items = selectionListener.getItems();// 全部报表
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		// Items are marked through their own flag, so the display changes only after the refresh
		// below.
		for (ReportItem ri : items) {
			ri.setChecked(true);
		}

		// 刷新
		if (updateNotify != null) {
			// A single refreshAll after the loop repaints every item, rather than one refresh per
			// item.
			updateNotify.refreshAll();
		}
	}
}
