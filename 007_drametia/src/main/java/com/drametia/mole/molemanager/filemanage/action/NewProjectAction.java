/*
 * Runs the new-project flow: it stops if a shell titled with the wizard's title is already open,
 * otherwise it opens the creation wizard dialog at a target directory, opens the created project,
 * saves it with backup turned off, then records it in recent files and refreshes the workbench.
 * Dialog choices reach the open step through the shared CreateMPSProjectEvent singleton, so they
 * must be set before OpenSelectProjectAction runs, and the base file path is cleared right after
 * it. Subclasses change the dialog through dealOther and replace the duplicate check through
 * hasOpened.
 */
package com.drametia.mole.molemanager.filemanage.action;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.createproject.CreateMPSProjectEvent;
import com.drametia.mole.molemanager.createproject.CreateProjectWizard;
import com.drametia.mole.molemanager.createproject.CreateProjectWizardDialog;
import com.drametia.mole.molemanager.frame.MenuHandler;
import com.drametia.mole.molemanager.ui.action.OpenSelectProjectAction;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 新建工程
 * 
 */
public class NewProjectAction extends Action {

    /**
     * Directory the wizard starts in; runNew may overwrite it with the default work catalog, so
     * after one fallback every later run of the same instance uses that default.
     */
    private String filePath;

    public NewProjectAction(String importPath) {
        filePath = importPath;
    }

    /**
     * The recent-open menu is rebuilt after runNew returns, whether or not the wizard was
     * cancelled; only the duplicate check skips it.
     */
    @Override
    public void run() {

        // 增加重复性检查
        if (this.hasOpened()) {
            return;
        }

        runNew();
        MenuHandler.buildRecentOpenMenu();
    }

    /**
     * 新建工程
     * 
     */
    private void runNew() {
        // A null or empty path, or one that is not an existing directory, falls back to the
        // default work catalog, and the user sees an error notification naming that path.
        if (StringUtil.isEmpty(filePath) || !FileUtil.directoryExist(filePath)) {
            filePath = SystemPathInfo.getDefaultWorkCatalog();
            Notifier.notify(ShellUtils.getActiveShell(), NotificationType.ERROR,
                    "NewProjectAction创建文件", "接口没传入目标路径,请设置,现在默认新建到:+" + filePath);
        }
        CreateProjectWizardDialog dialog =
                new CreateProjectWizardDialog(ShellUtils.getActiveShell(), filePath);
        // The hook runs before open, so any settings a subclass puts on the dialog are in place
        // when the wizard shows.
        dealOther(dialog);

        // 打开创建向导dialog
        int open = dialog.open();
        // Any result other than OK, such as cancel, returns before the event singleton, recent
        // files or the workbench are touched.
        if (open != Window.OK) {
            return;
        }

        // Final because the anonymous save runnable below captures it.
        final ProjectDataModel pdm = dialog.getPdm();

        // 获得选择的标准工程文件
        String basePrjPath = dialog.getBasePrjPath();
        // 把基础工程文件路径设置进去，以备打开后处理用
        CreateMPSProjectEvent.getInstance().setBaseFilePath(basePrjPath);
        // These values are read from the singleton while the project is opened, so they must be
        // set before the open action runs.
        CreateMPSProjectEvent.getInstance().setListingPattern(dialog.isListingPattern());
        CreateMPSProjectEvent.getInstance().setCurrentPeriodName(dialog.getCurrentPeriodName());
        CreateMPSProjectEvent.getInstance().setCreateDate(dialog.getCreateDate());
        // 打开工程
        OpenSelectProjectAction openProjectAction = new OpenSelectProjectAction(pdm, true, false);
        openProjectAction.run();

        // 设置回空，以防二次使用
        CreateMPSProjectEvent.getInstance().setBaseFilePath(null);

        // 打开成功 后 保存
        if (openProjectAction.isSuccess()) {

            // 强制保存
            boolean backupFunctionStart = GlobalParamsUtils.isBackupFunctionStart();
            // Backup is switched off only for this forced save; the old setting is restored below
            // even when saving throws, because both the inner and outer catch blocks swallow
            // exceptions.
            GlobalParamsUtils.setBackupFunctionStart(false);

            ProgressDialog progress;
            try {
                progress = new ProgressDialog(ShellUtils.getActiveShell(), "保存工程中");
                progress.setCancelable(false);
                progress.run(true, false, new IRunnableWithProgress() {

                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException {
                        JobProgress jp = new JobProgress(monitor);
                        jp.setMessage("保存中... ...");

                        // A failed save is only printed and logged; the project stays open and
                        // still goes into recent files below.
                        try {
                            // 保存工程
                            ProjectHelperManager.getInstance().getProjectHelper(pdm.getSavePath())
                                    .save(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            HyLogUtil.logError("保存工程失败，原因：" + e.getLocalizedMessage());
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            GlobalParamsUtils.setBackupFunctionStart(backupFunctionStart);
        } else {
            // 删除创建的工程
            FileUtil.deleteFile(pdm.getPath());
        }

        // 设置打开历史记录
        ProjectHelperManager.getInstance().addRecentFiles(pdm.getPath(), pdm.getName());

        // 刷新项目
        WorkbenchMutualUtil.refreshFile(pdm, ApplicationInfo.ApplicationType);
    }

    /**
     * 子类处理create dialog需要完成的处理
     * 
     * @param dialog 创建工程向导对话框
     */
    public void dealOther(CreateProjectWizardDialog dialog) {

    }


    /**
     * 检查新建工程向导是否已经打开
     * 
     * @return 已打开返回true
     */
    public boolean hasOpened() {
        // moleManager 下 获得所有窗口
        Shell[] shells = Display.getDefault().getShells();

        // Each shell title is logged, and the first one equal to CreateProjectWizard.newTitle
        // counts as an open wizard and stops the run.
        for (Shell shell : shells) {

            HyLogUtil.logInfo("已经打开的shell名称:" + shell.getText());

            if (CreateProjectWizard.newTitle.equals(shell.getText())) {
                return true;
            }
        }
        return false;
    }
}
