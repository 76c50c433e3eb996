/*
 * Opens one project file as a reusable JFace action. Run first checks that the file exists. It
 * then reuses the ProjectHelper that ProjectHelperManager already holds for that file, or
 * registers and loads a new one. When activation is requested, it makes the project active and
 * shows its view. The view's secondary ID is the helper's brfID, so each open project gets its own
 * view instance. The result of the latest run is kept in success for callers that check it
 * afterwards.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * 打开选中的工程文件：读入工程并登记到工程管理器；需要激活时切换到工程透视图并显示工程视图。
 * 工程已打开时只激活它。
 */
public class OpenSelectProjectAction extends Action {

	/** 工程透视图 */
	private static final String PROJECT_PERSPECTIVE_ID = "com.drametia.atom.shell.atomshellperspective";

	private final ProjectDataModel pdm;

	/** 打开后是否激活显示 */
	private final boolean activate;

	/** 是否只读打开 */
	private final boolean readOnly;

	/**
	 * Reset to false at the start of every run and set to true only when all steps pass, including
	 * the case where the file was already open.
	 */
	private boolean success;

	/**
	 * @param pdm 工程信息
	 * @param activate 打开后是否激活显示
	 * @param readOnly 是否只读打开
	 */
	public OpenSelectProjectAction(ProjectDataModel pdm, boolean activate, boolean readOnly) {
		super("打开工程");
		this.pdm = pdm;
		this.activate = activate;
		this.readOnly = readOnly;
	}

	@Override
	public void run() {
		success = false;
		if (pdm == null) {
			return;
		}
		File file = pdm.getSavePath();
		if (file == null || !file.isFile()) {
			DialogAssistant.openInfomation("工程文件不存在：" + (file == null ? pdm.getName() : file.getPath()));
			return;
		}
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper helper = manager.getProjectHelper(file);
		if (helper == null) {
			helper = new ProjectHelper(pdm);
			helper.setReadOnly(readOnly);
			// The helper is registered before loading. If loading throws, it is removed again, so
			// a file that fails to load is neither left in the manager nor added to the recent
			// files.
			manager.addProjectHelper(helper);
			try {
				manager.loadProject(helper);
			} catch (IOException | BusinessException | RuntimeException e) {
				manager.removeProjectHelper(helper);
				DialogAssistant.openInfomation("打开工程失败：" + e.getLocalizedMessage());
				return;
			}
			manager.addRecentFiles(file.getPath(), pdm.getName());
		}
		// For a file that was already open, this is the index of the existing helper, so opening
		// it a second time only reactivates it.
		int brfID = manager.getProjectHelperIndex(helper);
		if (activate) {
			manager.setActiveProjectBrfID(brfID);
			showProjectView(brfID);
		}
		success = true;
	}

	/**
	 * 切换到工程透视图并显示工程服务所指的工程视图，副 ID 为工程的 brfID（工作台未运行时不显示）
	 */
	private static void showProjectView(int brfID) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}
		try {
			// The perspective is switched before the view is shown, so the view opens in that
			// layout. Failures are shown in a dialog and are caught here, so run still records
			// success.
			IWorkbenchPage page = workbench.showPerspective(PROJECT_PERSPECTIVE_ID, window);
			String viewId = ServiceFactory.createService(IProjectEditorService.class).getProjectEditorID();
			page.showView(viewId, String.valueOf(brfID), IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			DialogAssistant.openInfomation("显示工程失败：" + e.getLocalizedMessage());
		} catch (WorkbenchException e) {
			DialogAssistant.openInfomation("切换到工程界面失败：" + e.getLocalizedMessage());
		}
	}

	/**
	 * @return 最近一次运行是否打开成功
	 */
	public boolean isSuccess() {
		return success;
	}
}
