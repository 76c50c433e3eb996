/*
 * Saves the current print scheme in place. Engineering schemes are ignored, and the custom
 * placeholder is handed to Save As. A user scheme is saved directly. A system scheme first has its
 * stored system record deleted and is then saved as a user scheme, and the scheme list is
 * refreshed.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.report.ReportSchemeUtil;
import com.drametia.atom.shell.report.jasper.PrintListComposite;
import com.drametia.atom.shell.report.jasper.ReportCompositeCtrl;
import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 保存方案（系统方案保存时删除原系统方案，并转存为用户方案）
 *
 */
public class SaveSchemaAction extends Action {

	private static final String ACTION_TEXT = "保存";

	private PrintListComposite printListCmp;

	public SaveSchemaAction(PrintListComposite printListCmp) {
		// 菜单文字
		setText(ACTION_TEXT);
		// 菜单ICON
		ImageDescriptor imageDesc = ShareIcons.getImageDesc("保存s.png");
		setImageDescriptor(imageDesc);
		// 鼠标经过弹出菜单
		setToolTipText("保存打印列表为用户方案");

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
		if ("工程打印方案".equals(schemeItem.getName())) {// 工程方案不允许保存
			return;
		}
		// 如果是自定义方案，则走另存为流程
		if ("<用户自定义方案>".equals(schemeItem.getName())) {
			// The custom placeholder goes through Save As only, and this method then returns
			// without reaching the saves below.
			new SaveAsSchemaAction(printListCmp).run();
			return;
		}
		// 如果是用户方案，则直接保存
		ReportManager rptMgr = ReportManager.getInstance();
		// Only system schemes take the delete-and-convert path; the list refresh also happens only
		// there.
		if (!schemeItem.isSystemed()) {
			rptMgr.saveScheme(schemeItem);
		} else {// 如果是系统方案，删除原系统方案记录，转存为用户方案
			// This must run before setRemark, because deleteSystemScheme finds the record by the
			// scheme's current remark and name. After the remark changes to "用户方案", the lookup
			// would search the user group instead.
			deleteSystemScheme(schemeItem);
			schemeItem.setSystemed(false);
			schemeItem.setRemark("用户方案");
			rptMgr.saveScheme(schemeItem);
			schemeItem.setModfiy(false);
			schemeIntf.refreshSchemeList();
		}
		schemeItem.setModfiy(false);
	}

	/**
	 * 删除系统方案，通过系统方案名称定位记录并删除
	 */
	private void deleteSystemScheme(ReportSchemeItem schemeItem) {
		if (schemeItem == null) {
			return;
		}
		// The remark is used as the group key for the lookup, and the name selects the child
		// within that group.
		ReportData reportScheme = ReportManager.getInstance().getReportScheme(
				schemeItem.getRemark());
		ReportSchemeItem findSysScheme = reportScheme.getChildrenByClass(
				ReportSchemeItem.class, schemeItem.getName());
		if (findSysScheme == null) {
			return;
		}
		// Nothing is deleted when no stored scheme matches the name.
		ReportSchemeUtil.deleteScheme(findSysScheme);
	}

	public SaveSchemaAction(String text, int style) {
		super(text, style);
	}

}
