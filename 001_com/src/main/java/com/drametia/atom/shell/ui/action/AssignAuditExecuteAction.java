/*
 * Converts the active project's budget quantities and prices into pre-audit ones after the user
 * confirms. When the project is in auditing, the conversion runs inside a non-cancelable progress
 * dialog. There, a JobProgress wrapping the monitor is handed to CostAuditManager before
 * assignAuditData is called. Afterwards the audit-execute action is made visible and the project
 * view is marked dirty.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.progress.JobProgress;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** 
 * 将预算量价转为审前量价
 */
public class AssignAuditExecuteAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {
		
	}

	@Override
	public void init(IWorkbenchWindow windnew) {
		
	}

	/**
	 * Once confirmed, the visible state and dirty flag below are set whether or not the project is
	 * in auditing, unless the conversion fails; only the data conversion depends on it.
	 */
	@Override
	public void run(IAction action) {
		
		// 选择确定时继续执行
		if(!DialogAssistant.openConfirm("确定将预算量价转为审前量价？")){
			return ;
		}
		
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();

		if(project.isInAuditing()){
			
			// The dialog is made non-cancelable here, and cancel is also passed as false to run
			// below, so the user cannot interrupt a half-done conversion.
			ProgressDialog pd = new ProgressDialog(
					Display.getCurrent().getActiveShell(),
					"转为审前量价进度信息");
			pd.setCancelable(false);
			try {
				pd.run(true, false, new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException,
							InterruptedException {
						
						JobProgress jp = new JobProgress(monitor);
						jp.setMessage("转为审前量价……");
						// The progress is registered on the shared manager before the conversion
						// starts, so assignAuditData can report into this dialog's monitor.
						CostAuditManager.getInstance().setProgress(jp);
						CostAuditManager.getInstance().assignAuditData(project);
						
					}
				
				});
			} catch (InvocationTargetException | InterruptedException e) {
				// A failure or interruption shows an error and returns early, so the visible flag
				// and the dirty state stay unchanged.
				DialogAssistant.openError("转为审前量价失败");
				return ;
			}
			
		}
		
		
		CostAuditExecuteAction.changeVisible(true);
		ProjectViewUtils.setActiveDirty(true);
		
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
	}

}
