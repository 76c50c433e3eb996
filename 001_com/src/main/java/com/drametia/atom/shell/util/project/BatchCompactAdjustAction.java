/*
 * Merges the adjustment steps of the chosen quotas in one undoable command, run under a progress
 * dialog. An empty selection, or one where no quota has adjustments, ends with an information
 * message instead.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.speclisting.BatchCompactAdjustCommand;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * 描述:批量合并换算设置操作类
 */
public class BatchCompactAdjustAction {

    public void execute(Shell shell, List<Quota> qList) {
        if (CollectionUtil.isEmpty(qList)) {
            DialogAssistant.openInfomation("请选择要合并换算步骤的定额！");
            return;
        }
        final List<Quota> needHandle = new ArrayList<Quota>();
        // Only quotas whose adjustment list is non-empty go into the command. For example, 5
        // selected quotas with 2 adjusted gives a task of 2 units.
        for (Quota quota : qList) {
            if (quota.getQuotaAdjustList().size() > 0) {
                needHandle.add(quota);
            }
        }
        if (CollectionUtil.isEmpty(needHandle)) {
            DialogAssistant.openInfomation("所选择的定额无换算，不需要合并！");
            return;
        }
        ProgressDialog dialog = new ProgressDialog(shell, "合并换算步骤");
        try {
            // The first flag forks the work onto a non-UI thread. The second makes it
            // non-cancelable, so the merge cannot stop halfway.
            dialog.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    // The total work equals the quota count. JobProgress lets the command report
                    // its progress against this monitor.
                    monitor.beginTask("合并换算步骤中", needHandle.size());
                    IProgressTool progressTool = new JobProgress(monitor);
                    CommandHistoryManager.getInstance().execute(
                            new BatchCompactAdjustCommand(needHandle, progressTool));
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }
}
