/*
 * Runs the combine-project dialog, clearing the shared clipboard both before and after it, then
 * refreshes the active project's detail view. If the dialog ends without OK, the dialog itself
 * restores its drag results through callBackDrag. The refresh finds the view by editor ID and the
 * project's index, rebuilds its tree and refreshes the focused tab when that tab implements
 * IViewNeedRefresh.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.project.combine.CombineProjectDialog;
import com.drametia.basic.ui.workbench.ViewInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * @title: 合并工程 Action
 */
public class CombineProjectAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void run(IAction action) {
		//先清空剪切板
		ClipBoardManager.getInstance().clear();
		CombineProjectDialog combineDLG = new CombineProjectDialog(getShell());
		// Any close other than OK, such as cancel, restores the drag results before the clipboard
		// is cleared.
		if (combineDLG.open() != Window.OK) {
			combineDLG.callBackDrag();//没有执行合并命令，还原拖拽结果
		}
		//清空剪切板
		ClipBoardManager.getInstance().clear();
		refresh();
	}

	/**
	 * Each lookup may come back empty; a missing helper, view or focused tab ends the refresh
	 * quietly, with no error shown.
	 */
	private void refresh() {
		// 1、获取项目编辑器ID
		String editorID = ServiceFactory.createService(IProjectEditorService.class).getProjectEditorID();
		// 2、当前项目帮助类
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper projectHelper = manager.getActiveProjectHelper();
		if (projectHelper == null) {
			return;
		}
		// 3、获取项目view
		int prjIndex = manager.getProjectHelperIndex(projectHelper);
		// The view's secondary ID is the helper's index as a string, e.g. index 2 gives "2", so
		// the index must match how the view was opened.
		ProjectDetailView view = (ProjectDetailView) ViewInternalUtil.getViewPart(editorID, String.valueOf(prjIndex));
		if (view == null) {
			return;
		}
		// 4、刷新树
		view.getProjectTreeComposite().refreshTree();
		// 5、刷新当前打开界面
		CTabItem focusTabItem = view.getFocusTabItem();
		if (focusTabItem == null) {
			return;
		}
		if (focusTabItem instanceof IViewNeedRefresh) {
			((IViewNeedRefresh) focusTabItem).refreshView();
		}
	}

	public Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public void dispose() {

	}

}
