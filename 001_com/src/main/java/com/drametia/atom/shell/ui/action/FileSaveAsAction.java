/*
 * Saves the active project under a new path picked in an SWT save dialog. The action first runs
 * read-only, access-control, encryption-owner and project-type checks. It then creates the
 * directories for the chosen path, sends a path equal to the current project file to
 * FileSaveAction, and rejects an existing file that is locked. Otherwise ProjectHelperManager
 * copies the project to the new location, and the window title and file view are refreshed.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.listener.ProjectViewUIListener;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.AccessControlHandler;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class FileSaveAsAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {}

	@Override
	public void init(IWorkbenchWindow window) {}

	@Override
	public void run(IAction action) {

		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		ProjectHelper ph = ProjectHelperManager.getInstance().getActiveProjectHelper();
		if(ph.isReadOnly())
			return;
		ProjectDataModel curPdm = ph.getCurPrjDataModel();

		Project project = ph.getProject();
		if (project == null)
			return;
		if(AccessControlHandler.controlSave())
			return;	
		// When handlerSave refuses, the message names the owner who set the encryption, and falls
		// back to the owner's id when the name is empty or null.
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
		FileDialog saveDialog = openSaveDialog(shell, project.getName() ,curPdm);

		String savePath = saveDialog.open();
		// 用户取消了选择
		if (savePath == null)
			return;
		
		File saveFile = new File(savePath);
		File projectPath = saveFile.getParentFile();
		String fileName = saveFile.getName();
		// 创建层级目录
		String result = FileUtil.createDir(saveFile.getPath());
		// createDir reports failure as a non-empty string, which is appended to the failure
		// message, while an empty string means success.
		if(result.length() > 0){
			DialogAssistant.openInfomation("另存工程失败，"+result);
			return;
		}
		// 如果与当前工程相同，调用保存
		if (saveFile.equals(new File(curPdm.getPath()))) {
			ActionInternalUtil.getAction(FileSaveAction.ID).run();
			return;
		}

		// 文件存在且被锁定
		if (FileUtil.fileExist(saveFile) && FileUtil.isFileLock(saveFile)) {
			DialogAssistant.openInfomation("另存工程失败，"+saveFile.getPath()+"文件被锁定。");
			return;
		}

		// 执行另存为
		saveAsProject(curPdm,projectPath,fileName);
		ProjectViewUIListener.setWindowTitle(shell);
		// 刷新文件窗口
		WorkbenchMutualUtil.refreshFile(ph.getCurPrjDataModel(),ApplicationInfo.ApplicationType);;

	}
	private void saveAsProject(ProjectDataModel curPdm ,File saveAsPath, String saveAsName) {
		// The source is the current model's save path, and the target is rebuilt from the parent
		// folder and the file name split off earlier.
		ProjectHelperManager.getInstance().saveAsProject(curPdm.getSavePath(), new File(saveAsPath,saveAsName));
	}

	private FileDialog openSaveDialog(Shell shell, String name, ProjectDataModel pdmCur) {

		FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
		// The dialog starts with the project name as the file name and a single filter for the
		// application's project extension.
		saveDialog.setFileName(name);

		String[] filterNames = new String[] { FileExtension.getFileFilterName()};
		String[] filterExts = new String[] { FileExtension.getFileFilter() };
		saveDialog.setFilterNames(filterNames);
		saveDialog.setFilterExtensions(filterExts);
		// With setOverwrite(true) the SWT dialog asks for confirmation before an existing file can
		// be chosen.
		saveDialog.setOverwrite(true);

		return saveDialog;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {}
}
