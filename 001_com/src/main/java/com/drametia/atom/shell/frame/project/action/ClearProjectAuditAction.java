/*
 * Clears the pre-audit quantities and prices of the project selected in the tree, after the user
 * confirms. The clear runs in a non-cancelable progress dialog through ClearAuditOperator. The
 * project is then recalculated and every detail tab is refreshed.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.audit.ClearAuditOperator;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.progress.JobProgress;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * 
 * 清空审前量价action
 * 
 *
 */
public class ClearProjectAuditAction extends ProjectTreeAction {

    public ClearProjectAuditAction(IProjectTreeCompositeProvider prjTreeProvider) {
        super(prjTreeProvider);
        setText("清空审前量价(&Q)");
    }

    @Override
    public void run() {
        clearProjectAudit();
    }

    /**
     * Does nothing unless the first selected tree item is a Project, or if the user declines the
     * confirmation.
     */
    public void clearProjectAudit() {
        CostItem costItem = prjTreeProvider.getFirstSelectItem();
        if (!(costItem instanceof Project)) {
            return;
        }
        final Project project = (Project) costItem;

        if (!DialogAssistant.openConfirm("确定要清空审前量价？")) {
            return;
        }
        try {
            ProgressDialog progress = new ProgressDialog(ShellUtils.getActiveShell(), "清空审前量价进度");
            progress.setCancelable(false);
            // Runs forked with cancel disabled; JobProgress passes the operator's progress
            // messages to the dialog monitor.
            progress.run(true, false, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    JobProgress jobProgress = new JobProgress(monitor);
                    jobProgress.setMessage("正在清空审前量价，请等待");
                    ClearAuditOperator clearAuditOperator = new ClearAuditOperator(jobProgress);
                    clearAuditOperator.clearAudits(project);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The calculated flag is cleared before calc, then all tabs are redrawn to show the new
        // values.
        project.setCalced(false);
        project.calc();
        this.prjTreeProvider.getProjectDetailView().refreshAllTabItems();
    }
}
