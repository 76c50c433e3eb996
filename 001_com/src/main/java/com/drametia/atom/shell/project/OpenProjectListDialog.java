/*
 * Dialog listing the open projects so the user can choose which to save before all of them are
 * closed. It builds one ProjectDataModel per ProjectHelper that has a project and shows them in
 * OpenPrjListComposite. On Save it calls saveProject with each ticked model's save path. Both Save
 * and Exit then close every project through ProjectHelperManager.
 */
package com.drametia.atom.shell.project;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 保存工程信息弹出对话框
 */
public class OpenProjectListDialog extends CommonDialog{

	private OpenPrjListComposite prjGridCmp;
	
	public OpenProjectListDialog(Shell parentShell) {
		super(parentShell);
		// Removes the close box from the title bar, leaving Save and Exit, which both close every
		// project, as the visible ways out.
		setShellStyle(getShellStyle() & ~SWT.CLOSE);
	}

	/**
	 * 获取打开的工程信息
	 * @return
	 */
	private List<ProjectDataModel> getOpenPrjDataModels() {
		List<ProjectDataModel> result = new ArrayList<ProjectDataModel>();
		List<ProjectHelper> items = ProjectHelperManager.getInstance().getProjectHelpers();
		if(CollectionUtil.isEmpty(items)){
			return result;
		}
		for(ProjectHelper projectHelper:items){
			Project project = projectHelper.getProject();
			// Helpers without a loaded project are left out of the list.
			if(project==null){
				continue;
			}
			ProjectDataModel curPrjDataModel = projectHelper.getCurPrjDataModel();
			ProjectDataModel model = new ProjectDataModel();
			// The row is a new model filled from the helper's current model and then renamed to
			// the project's name, so the grid shows the project name.
			model.assign(curPrjDataModel);
			String name = project.getName();
			model.setName(name);
			result.add(model);
		}
		return result;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());
		prjGridCmp = new OpenPrjListComposite(cmpContainer, "simpleGridBrfGridScheme.xml");
		prjGridCmp.setInput(getOpenPrjDataModels());
		return cmpContainer;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600,400);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "保存(&S)", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "退出(&E)", false);
	}

	@Override
	protected void cancelPressed() {
		// Exit saves nothing but still closes every open project.
		ProjectHelperManager.getInstance().closeAllProject();
		super.cancelPressed();
	}

	@Override
	protected void okPressed() {
		List<ProjectDataModel> selectPdms = prjGridCmp.getSelectPdm();
		if(!CollectionUtil.isEmpty(selectPdms)){
			ProjectHelperManager helperMgr = ProjectHelperManager.getInstance();
			for(ProjectDataModel pdm:selectPdms){
				helperMgr.saveProject(pdm.getSavePath());
			}
		}
		// Closing runs after all selected saves, and also when nothing was ticked.
		ProjectHelperManager.getInstance().closeAllProject();
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("保存工程");
	}

}
