/*
 * Rewrites the sub code of every Listing in the project that owns the given item, after the user
 * agrees. reset finds the root Project, checks that it has listings and asks a question. It then
 * marks the view dirty, clears the undo history and runs doSubCodeReset inside a progress dialog.
 * doSubCodeReset resets the project's ListingSubCodeCreator and then requests one sub code per
 * listing code.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.ListingSubCodeCreator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class ResetListingSubCodeAction {

	public void reset(Shell shell, CostItem item) {
		if (item == null)
			return;
		IBaseItem root = item.getRoot();
		// Items that have no Project root are ignored without any message.
		if (!(root instanceof Project))
			return;

		final Project project = (Project) root;

		Class<?>[] types = new Class<?>[] { Listing.class };
		List<BaseItem> items = project.getChildItemByClass(types, types);

		if (items == null || items.isEmpty()) {
			DialogAssistant.openInfomation("工程中没有清单，无法重新设置顺序号。");
			return;
		}

		// 0 表示用户选择“是”
		int value = DialogAssistant.openQuestion("是否重新设置工程下所有清单的顺序码？");
		if (value != 0)
			return;

		ProjectViewUtils.setActiveDirty(true);

		// The dirty flag and history disposal happen before the dialog runs, so they stay in
		// effect even if the run fails.
		CommandHistoryManager.getInstance().disposeHistory(project);

		ProgressDialog dialog = new ProgressDialog(shell,"设置清单顺序码");

		try {
			// Exceptions from the run are only printed and are not shown to the user.
			dialog.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					doSubCodeReset(project, monitor);
				}

			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private void doSubCodeReset(Project project, IProgressMonitor monitor) {
		ListingSubCodeCreator creator = project.getListingSubCodeCreator();
		// The creator is reset before the loop. Listings are then fed to it one at a time, in the
		// order getChildItemByClass returns them.
		creator.reset();

		Class<?>[] types = new Class<?>[] { Listing.class };
		// The listings are queried again here rather than passed in from reset.
		List<BaseItem> items = project.getChildItemByClass(types, types);
		if (items == null || items.isEmpty())
			return;

		monitor.beginTask("正在设置顺序码…", items.size());
		for (BaseItem bi : items) {
			Listing listing = (Listing) bi;
			String subCode = creator.getListingSubCode(listing.getCode());
			listing.setSubCode(subCode);
			monitor.worked(1);
		}
		monitor.done();
	}

}
