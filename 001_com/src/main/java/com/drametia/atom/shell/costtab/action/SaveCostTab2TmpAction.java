/*
 * Saves the composite's cost table as a user template by handing the composite and the project's
 * CostQuota to SaveCustomCostTabAction.
 */
package com.drametia.atom.shell.costtab.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 保存费用表action
 *
 */
public class SaveCostTab2TmpAction extends Action {
	
	private FlatCostTabMainComposite costTabMainComposite;//费用表管理容器
	
	public SaveCostTab2TmpAction(FlatCostTabMainComposite costTabMainComposite) {
		super("保存模板", ImageDescriptor.createFromImage(ResourceManager.getImage(AtomShellPlugin.class, "icons/保存16.png")));
		this.costTabMainComposite = costTabMainComposite;
		setToolTipText("保存为用户费用模板");
	}

	@Override
	public void run() {
		Project project = costTabMainComposite.getProject();
		// Falls back to the active project when the composite holds none; the quota of whichever
		// project is found is passed on.
		if(project == null) {
			project = ProjectHelperManager.getInstance().getActiveProject();
		}
		// A new helper instance is created on every click, so no state is kept between saves.
		SaveCustomCostTabAction action = new SaveCustomCostTabAction();
		action.doCostTabAction(costTabMainComposite, project.getCostQuota());
	}
	
}
