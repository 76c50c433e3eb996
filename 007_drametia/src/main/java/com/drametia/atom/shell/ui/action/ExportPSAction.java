/*
 * Exports the active project's progress settlement data to a file the user picks. run checks three
 * things in turn: there is an active project, the privilege service reports settlement membership,
 * and a save path was chosen. It then runs export inside a ProgressDialog. Checks that fail either
 * return silently or show an info dialog. Exceptions from the progress run are only printed, and
 * run still returns normally.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.persistent.ps.manager.PSDBManager;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * @<p>Title: ExportPSAction</p>
 * @<p>Description: 导出进度结算单机</p>
 */
public class ExportPSAction implements IWorkbenchWindowActionDelegate
{

    @Override
    public void run(IAction action)
    {
        final Project project = ProjectHelperManager.getInstance().getActiveProject();
        // With no active project the action quietly does nothing, and no dialog appears.
        if (project == null)
        {
            return;
        }
        
        IPrivilegeService svr = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
        // Membership is checked before the save dialog opens, so non-members are never asked for a
        // path.
        if (!svr.hasPSMember())
        {
            DialogAssistant.openInfomation("非结算会员，无法导出！");
            return;
        }
        
        Shell activeShell = ShellUtils.getActiveShell();
        final String filePath = getSelectExportPath(activeShell);
        // SWT's FileDialog.open returns null on cancel, so a cancelled dialog leads to the same
        // message as an empty path.
        if (StringUtil.isStringEmptyOrNull(filePath))
        {
            DialogAssistant.openInfomation("没有选择保存路径，无法保存！");
            return;
        }

        ProgressDialog dialog = new ProgressDialog(activeShell, "导出进度结算数据");
        try
        {
            // project and filePath are final so the anonymous runnable can capture them. The task
            // is marked with UNKNOWN total work, so the monitor only shows that something is busy.
            dialog.run(false, false, new IRunnableWithProgress()
            {
                
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    monitor.beginTask("正在导出，清稍等……", IProgressMonitor.UNKNOWN);
                    
                    // export is protected, so a subclass can replace the storage step while
                    // keeping the checks and the progress dialog.
                    export(project, filePath);
                    
                    monitor.done();
                }
            });
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
    }

    //获取选择导出路径
    private String getSelectExportPath(Shell shell)
    {
        FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
        saveDialog.setText("设置导出路径和文件名");
        // The one-element extension and name arrays are matched by index, so they must stay the
        // same length.
        saveDialog.setFilterExtensions(new String[] {PSDBManager.FILE_PSDB});
        saveDialog.setFilterNames(new String[] {PSDBManager.FILE_PSDB_NAME});
        
        return saveDialog.open();
    }

    protected void export(Project project, String filePath)
    {
        PSDBManager.export(project, filePath);
    }

    /**
     * The delegate lifecycle methods are empty. run finds its project through
     * ProjectHelperManager, not through the window given to init.
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {
    }
    @Override
    public void dispose()
    {
    }
    @Override
    public void init(IWorkbenchWindow window)
    {
    }
}
