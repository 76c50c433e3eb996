/*
 * Closes every open project from a workbench action. It gathers the writable project helpers, and
 * when any writable project has unsaved changes it asks whether to save, cancel or discard. Saving
 * goes through ProjectHelperManager and refreshes each project's file; discarding clears the dirty
 * flags on both helper and project. Once closing goes ahead, the save and close actions are
 * disabled and every workbench view is hidden. doCloseAllProject returns false only when the user
 * backs out or the save is refused.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.shell.frame.views.SavePrjConfirmDialog;
import com.drametia.basic.ui.workbench.PerspectiveInternalUtil;
import com.drametia.basic.ui.workbench.ViewInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.ui.util.ActionOperation;
import com.drametia.mole.project.util.AccessControlHandler;
import com.drametia.support.tools.CollectionUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class CloseAllProjectAction  implements IWorkbenchWindowActionDelegate
{
	public void dispose()
	{

	}

	public void init(IWorkbenchWindow window)
	{

	}

	public void run(IAction action)
	{
		doCloseAllProject();
	}
	
	/**
	 * True when no open project is both writable and dirty; read-only projects never block
	 * closing, and an empty list counts as saved.
	 */
	private static boolean checkProjectSaved() {
        List<ProjectHelper> items = ProjectHelperManager.getInstance()
                .getProjectHelpers();
        if (CollectionUtil.isEmpty(items)) { // 如果打开的工程列表为空
            return true;
        }
        for (ProjectHelper helper : items) {
            if (!helper.isReadOnly() && helper.isDirty()) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Forces the dirty flag on every open project, read-only ones included, so a discard answer
	 * leaves nothing marked unsaved.
	 */
	private static void setProjectState(boolean isDirty) {
        List<ProjectHelper> items = ProjectHelperManager.getInstance()
                .getProjectHelpers();
        if (CollectionUtil.isEmpty(items)) { // 如果打开的工程列表为空
            return;
        }
        for (ProjectHelper helper : items) {
            // The helper's flag first: the project's flag tells the views, which read both
            helper.setDirty(isDirty);
            helper.getProject().setDirty(isDirty);
        }
    }
	
	/**
	 * Strips read-only helpers out of the fetched list through its iterator, so the result holds
	 * only projects that can be saved; an empty list comes back unchanged.
	 */
	private static List<ProjectHelper> getSaveableHelpers() {
		 List<ProjectHelper> helpers = ProjectHelperManager.getInstance().getProjectHelpers();
		 if(CollectionUtil.isEmpty(helpers)) {
			 return helpers;
		 }
		 Iterator<ProjectHelper> iterator =  helpers.iterator();
		 while (iterator.hasNext()) {
			ProjectHelper projectHelper = iterator.next();
			if(projectHelper.isReadOnly()) {
				iterator.remove();
			}
		}
		return helpers;
	}
	public static boolean doCloseAllProject() {
        // 获取打开的工程列表
		List<ProjectHelper> saveableHelpers = getSaveableHelpers();

        // With no writable project open, returns true at once without switching perspective,
        // hiding views or disabling actions.
        if (CollectionUtil.isEmpty(saveableHelpers)) { // 如果打开的工程列表为空
			return true;
        }
        // 切换到工程编辑透视图
        PerspectiveInternalUtil.showPerspecive("com.drametia.atom.shell.atomshellperspective");
        //如果所有工程都已经保存过，那么直接关闭
        if (!checkProjectSaved()) {
            SavePrjConfirmDialog confDlg = new SavePrjConfirmDialog(Display.getCurrent().getActiveShell(),"是否保存所有打开的工程？");
            int retVal = confDlg.open();
            // Codes 2 and -1 abort and report false; 0 saves every writable project; any other
            // code discards by clearing dirty flags.
            if (retVal == 2 || retVal == -1) {
                return false;
            }
            else if (retVal == 0) {
                // When the access check returns true, nothing is saved and the close is abandoned.
                if (AccessControlHandler.controlSave()) {
                    return false;
                }
                for (ProjectHelper helper : saveableHelpers) {
                    ProjectHelperManager.getInstance().saveProject(helper);
                    // Only the helper's flag is cleared here, after its save.
                    helper.setDirty(false);
                    WorkbenchMutualUtil.refreshFile(helper.getCurPrjDataModel(), ApplicationInfo.ApplicationType);
                }
            }
            else {
                setProjectState(false);
            }
        }
        ActionOperation.setSaveAction(false);
        ActionOperation.setCloseAction(false);
        hideView();
        return true;
    }

	private static void hideView() {
		IViewReference[] viewReferences = ViewInternalUtil.getViewReferences();
		if (CollectionUtil.isEmpty(viewReferences)) {
			return;
		}
		for (IViewReference vrf : viewReferences) {
			ViewInternalUtil.hideView(vrf.getId(), vrf.getSecondaryId());
		}
	}

	public void selectionChanged(IAction action, ISelection selection)
	{

	}
}
