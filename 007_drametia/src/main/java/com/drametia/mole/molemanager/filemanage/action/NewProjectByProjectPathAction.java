/*
 * Variant of the new-project action that puts a given project path into the wizard dialog through
 * dealOther. Its hasOpened does not refuse when a wizard is already up: it closes every shell
 * titled with either NewProjectWizard title and returns false, so the parent's run always goes on
 * to open a new wizard.
 */
package com.drametia.mole.molemanager.filemanage.action;

import com.drametia.mole.molemanager.create.dialog.NewProjectWizard;
import com.drametia.mole.molemanager.createproject.CreateProjectWizardDialog;
import com.drametia.support.log.HyLogUtil;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 按指定工程路径新建工程
 */
public class NewProjectByProjectPathAction extends NewProjectAction {

    /**
     * 工程所在路径
     */
    private String projectPath;

    public NewProjectByProjectPathAction(String filePath, String projectPath) {
        super(filePath);

        this.projectPath = projectPath;

    }

    @Override
    public boolean hasOpened() {
        // moleManager 下 获得所有窗口
        Shell[] shells = Display.getDefault().getShells();

        for (Shell shell : shells) {

            HyLogUtil.logInfo("已经打开的shell名称:" + shell.getText());

            if (NewProjectWizard.newTitle.equals(shell.getText())
                    || NewProjectWizard.newTempTitle.equals(shell.getText())) {
                shell.close();
            }
        }
        // Always false, so the parent's run never stops early for this action.
        return false;
    }
    /** {@inheritDoc} */
    
    @Override
    public void dealOther(CreateProjectWizardDialog dialog) {
        // Called by the parent's runNew before the dialog opens.
        dialog.setProjectPath(projectPath);
    }
}
