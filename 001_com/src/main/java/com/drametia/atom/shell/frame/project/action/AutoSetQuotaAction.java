/*
 * Lets a user who is not a free user choose part of the project in a range dialog, then assigns
 * quotas automatically to every Quota found under the checked items. At the end it reports how
 * many quotas were set. The work runs inside a non-cancelable ProgressDialog. The count is passed
 * out of the anonymous runnable through a list, because a captured local int cannot be reassigned
 * there. When the dialog's 17 option is on, AutoSetQuota17Util is used; otherwise AutoSetQuotaUtil
 * is called with the 05 flag and the old flag.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.quota.match.AutoSetQuota17Util;
import com.drametia.atom.cost.extend.quota.match.AutoSetQuotaUtil;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectRangeDialog;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class AutoSetQuotaAction extends Action {

	private IProjectTreeCompositeProvider prjTreeProvider;

	public AutoSetQuotaAction(IProjectTreeCompositeProvider prjTreeProvider) {
		super("自动套定额");
		this.prjTreeProvider = prjTreeProvider;
	}

	@Override
	public void run() {
		// Free users get nothing and see no message.
		if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser())
			return;
		doAutoSetQuota();
	}


	/**
	 * 执行自动套定额
	 */
	private void doAutoSetQuota() {
		Project project = prjTreeProvider.getProject();
		ProjectRangeDialog dialog = new ProjectRangeDialog(ShellUtils.getActiveShell(),project);

		// If the range dialog is cancelled, the action ends before any flags are read.
		if (dialog.open() != Dialog.OK)
			return;
		List<CostItem> selectItems = dialog.getCheckedItems();
		dialog.isAutoSetQuota();
		boolean isAutoSet17 = dialog.isQuota_17();
		boolean isAutoSet05 = dialog.isQuota_05();
		boolean isAutoSetOld = dialog.isAutoSetQuota_OLD();
		// When no items are checked, the action ends quietly, even though the flags were already
		// read.
		if (CollectionUtil.isEmpty(selectItems)) {
			return;
		}
		// This list must hold an element at index 0, because the runnable writes the count with
		// set(0) and the caller reads it with get(0).
		List<Integer> autoSetSize = CollectionUtil.createList(0);
		try {
			ProgressDialog progress = new ProgressDialog(ShellUtils.getActiveShell(), "自动套定额进度");
			progress.setCancelable(false);
			progress.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					JobProgress jobProgress = new JobProgress(monitor);
					jobProgress.setMessage("正在自动套定额，请等待");
					jobProgress.startProgress(-1);
					List<Quota> quotas = new ArrayList<>();
					// Quotas from every checked item are merged into one list, so a single matcher
					// call handles them all.
					for (CostItem costItem : selectItems) {
						List<Quota> temp = costItem.getChildrenByClass(Quota.class);
						if (CollectionUtil.isEmpty(temp))
							continue;
						quotas.addAll(temp);
					}
					if (isAutoSet17)
							autoSetSize.set(0, AutoSetQuota17Util.autoSetQuota17(quotas));
					else
						autoSetSize.set(0, AutoSetQuotaUtil.autoSetQuota(quotas, isAutoSet05, isAutoSetOld));
					// The project is recalculated only when at least one quota was set. For
					// example, a count of 0 leaves the project untouched.
					if (autoSetSize.get(0) > 0)
						project.calc();
				}
			});
			// The count is reported even when it is zero, and the current tab is refreshed only
			// for a positive count.
			DialogAssistant.openInfomation(new StringBuilder("共自动套取").append(autoSetSize.get(0)).append("条定额。").toString());
			if (autoSetSize.get(0) > 0)
				prjTreeProvider.refreshCurTabItem();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
