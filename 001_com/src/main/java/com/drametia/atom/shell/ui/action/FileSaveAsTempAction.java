/*
 * Saves the active project as a template at a path the user chooses in SaveAsTemplateDialog. It
 * runs the same read-only, access-control, encryption-owner and project-type checks as the save-as
 * action, creates the target directories, and calls ProjectHelperManager.saveAsTemplate. Any
 * exception from that call ends in an error notification rather than a message dialog.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.project.template.SaveAsTemplateDialog;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.AccessControlHandler;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class FileSaveAsTempAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {}

	@Override
	public void init(IWorkbenchWindow window) {}

	@Override
	public void run(IAction action) {
		ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();		
		if(helper.isReadOnly()) {
			return;
		}
		// 操作权限管理
		if (AccessControlHandler.controlSave()) {
			return;
		}
		Project project = helper.getProject();
		
		// A refused save names the encryption owner, and uses the owner's id when the name is
		// empty or null.
		if(!AccessControlHandler.handlerSave(project)) {
			SettingPerson person = project.getPerson();
			String name = person.getName();
			if(StringUtil.isStringEmptyOrNull(name))
				name = person.getId();
			DialogAssistant.openInfomation(String.format("该工程已被【%s】加密，您无法保存该工程。",name));
			return;
		}
		if(AccessControlHandler.handleSaveNotDrametiaProject(project)) {
			return;
		}
		ProjectDataModel dataModelSingle = helper.getCurPrjDataModel();
		saveAsTemplate(dataModelSingle);
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {}

	/**
	 * 转为模板
	 * @param dataModelSingle
	 */
	private void saveAsTemplate(ProjectDataModel dataModelSingle) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		String savePath = selectTemplatePath(shell,dataModelSingle);
		// A cancelled dialog, which gives null, and an empty path both end the action without
		// saving.
		if(StringUtil.isStringEmptyOrNull(savePath))
			return;
		File saveFile = new File(savePath);
		// 创建层级目录
		String result = FileUtil.createDir(saveFile.getPath());
		// A non-empty result from createDir is the failure reason and is appended to the message.
		if(result.length() > 0){
			DialogAssistant.openInfomation("保存为模板失败，"+result);
			return;
		}
		// The return inside the try skips the notification on success, so any exception thrown by
		// saveAsTemplate falls through to the error notifier below.
		try {
			ProjectHelperManager.getInstance().saveAsTemplate(dataModelSingle.getSavePath(), new File(savePath));
			return;
		} catch (Exception e) {
		}
		
		// Failure is shown as an error notification popup on the active shell.
		Notifier.notify(ShellUtils.getActiveShell(), NotificationType.ERROR,
				"保存为模板","保存为模板失败");
	}

    /**
     * 选择转出模板路径
     * @param shell
     * @param dataModelSingle
     * @return
     */
    private String selectTemplatePath(final Shell shell, ProjectDataModel dataModelSingle) {
        final SaveAsTemplateDialog dialog = new SaveAsTemplateDialog(shell, dataModelSingle.getFileName());
        // Only an OK close returns the dialog's path, and any other result returns null.
        if (dialog.open() == Window.OK) {
            return dialog.getTemplatePath();
        }
        return null;
    }
}
