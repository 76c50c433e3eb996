/*
 * Handles a workbench action that lets a non-free user pick an export version and then exports the
 * active project through the matching dialog. Before the 2.0 wizard opens, checkGCTZ fills blank
 * codes on the project's TZXM2018 items by matching them against system GCTZ templates. After the
 * version dialog closes, any survey tabs in the active project detail view are refreshed.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.frame.CTabItem.SurveyCTabItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.yjba.ExportYJBADialog;
import com.drametia.atom.shell.yjba17v2_0.ChooseYJBAGuidVersionDialog;
import com.drametia.atom.shell.yjba17v2_0.ExportYJBAWiardDialog;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/****************************************************************
 *
 * 导出项目文件（可选 1.0 / 2.0 版本）
 *
 ****************************************************************/
public class ExportRecordFeatureAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

	@Override
	public void run(IAction action) {
		// Free users get no dialog and no survey refresh, because the method returns here.
		if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
			return;
		}

		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		// 1、选择导出版本
		ChooseYJBAGuidVersionDialog chooseDialog = new ChooseYJBAGuidVersionDialog(shell);
		// open() blocks until the version dialog closes, and only an OK result leads to an export.
		int open = chooseDialog.open();

		Project project = ProjectHelperManager.getInstance().getActiveProject();

		// 2、选择版本
		if (open == Dialog.OK) {

			boolean exeV2_0 = chooseDialog.isExeV2_0();
			if (exeV2_0) { // 2.0

				// The 2.0 wizard is not given the project, so codes are written into the active
				// project's items in place before it opens.
				checkGCTZ(project);

				new ExportYJBAWiardDialog(shell).open();

			} else { // 1.0

				new ExportYJBADialog(shell, project).open();
			}

		}

		// This runs on both OK and cancel, so survey tabs refresh either way.
		refreshSurvey();

	}

	/**
	 * 获取工程投资估算编码
	 * 
	 * @param project
	 */
	private void checkGCTZ(Project project) {

		// Each collected GCTZ is walked, and only TZXM2018 items are touched.
		List<GCTZ> gctzs = YJBAHelper.collectAllTZS(project);
		if (CollectionUtil.isEmpty(gctzs)) {
			return;
		}

		for (GCTZ gctz : gctzs) {

			List<TZXM> tzxms = gctz.getTzxms();
			if (CollectionUtil.isEmpty(tzxms)) {
				continue;
			}

			String levName = gctz.getFeeProjectType();
			for (TZXM tzxm : tzxms) {
				if (tzxm instanceof TZXM2018) {
					TZXM2018 tzxm2018 = (TZXM2018) tzxm;
					String tzmc = tzxm2018.getTzmc();
					// Trimming comes before the code check, so items that already have a code are
					// trimmed too.
					tzxm2018.setTzmc(StringUtil.isStringEmptyOrNull(tzmc) ? "" : tzmc.trim());// 去空格

					String tzbm = tzxm2018.getTzbm();
					if (!StringUtil.isStringEmptyOrNull(tzbm)) {
						// Existing codes are kept, and only blank ones are filled.
						continue;
					}

					// The system template is found by fee project type and GCTZ name. With no
					// match, the code stays blank.
					GCTZ sysGCTZ = YJBAHelper.findSysGCTZ(levName, gctz.getName());
					if (sysGCTZ == null) {
						continue;
					}

					// The lookup uses the trimmed name, so " A " matches a system item named "A".
					TZXM2018 sysTZXM = (TZXM2018) sysGCTZ.getTZXMByName(tzxm2018.getTzmc());
					if (sysTZXM != null && !CollectionUtil.isEmpty(sysTZXM.getOptionItems())) {
						for (OptionItem opi : sysTZXM.getOptionItems()) {
							if (!StringUtil.sameStr(opi.getName(), tzxm2018.getTznr())) {
								continue;
							}
							// The first option whose name equals the item's content supplies the
							// code, and break stops the search.
							tzxm2018.setTzbm(opi.getCode());
							break;
						}
					}
				}
			}

		}

	}

	private void refreshSurvey() {
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		// With no active detail view or no tabs, there is nothing to refresh.
		if (view == null) {
			return;
		}

		CTabItem[] tabItems = view.getTabItems();
		if (CollectionUtil.isEmpty(tabItems)) {
			return;
		}

		for (CTabItem tabItem : tabItems) {
			if (tabItem instanceof SurveyCTabItem) {
				((SurveyCTabItem) tabItem).refreshView();
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

}
