/*
 * Adds one child node under the node first selected in the project tree, and picks the kind of
 * child from the selected node's type: a sub-project under a Project, a unit project under a
 * SubProject, a spec project under a UnitProject, or a caption under a unit-cost spec node. After
 * the add, the root project is recalculated, the tree is refreshed and expanded, and the new node
 * is selected.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class AddSubItemAction extends Action {

	private ProjectTreeComposite projectTreeComposite;

	public AddSubItemAction(ProjectTreeComposite prjTreeProvider) {
		super("");
		this.projectTreeComposite = prjTreeProvider;
		// The action is shown by its icon only, because the constructor passes an empty text to
		// the superclass.
		this.setImageDescriptor(
				ImageDescriptor.createFromImage(ShareIcons.getIcons("添加.png")));
	}

	@Override
	public void run() {
		CostItem item = projectTreeComposite.getFirstSelectItem();
		if(item == null) {
			return;
		}
		// The root is kept only when it is a Project. For any other root, the audit marking and
		// the recalculation below are skipped.
		IBaseItem root = item.getRoot();
		Project project = null;
		if(root instanceof Project) {
			project = (Project)root;
		}
		CostItem subItem = null;
		// Each branch is checked in turn, and the first that matches decides the kind of child. If
		// none matches, subItem stays null and only the refresh steps run.
		if (item instanceof Project) {
			subItem = projectTreeComposite.getViewCtrl().addSubProject(item);
		} else if (item instanceof SubProject) {
			subItem = projectTreeComposite.getViewCtrl().addUnitProject(item);
			//给控件赋值
			CostControlExecuteAction.changeState(project.isInModel());
			CostControlExecuteAction.changeLockState(project.isControlPriceEditable());
		} else if (item instanceof UnitProject) {
			subItem = projectTreeComposite.getViewCtrl().addSpecProject(item);
		} else if (projectTreeComposite.getViewCtrl().isUnitCostSpecNode(item)) {
			subItem = projectTreeComposite.getViewCtrl().addCaption(item, OperateType.ADD);
		}
		if (project != null) {
			// A new node is marked as an audit item only while the project is being audited and a
			// child was actually created.
			if (project.isInAuditing() && subItem != null) {
				// 添加加减审后新建工程量标记
				CostAuditManager.getInstance().buildAuditItem(subItem, true);
			}
			project.calc();
		}
		GridTreeViewer viewer = projectTreeComposite.getGridTreeViewer();
		// The viewer is refreshed before it is expanded and selected, so that the new child exists
		// in the viewer.
		viewer.refresh();
		projectTreeComposite.getGridTreeViewer().setExpandedState(item, true);
		if (subItem != null) {
			projectTreeComposite.getGridTreeViewer().setExpandedState(subItem, true);
			viewer.setSelection(new StructuredSelection(subItem));
		}
		// The test is false for null, so the current tab is refreshed only when a Caption was
		// added.
		if (subItem instanceof Caption) {
			projectTreeComposite.refreshCurTabItem();
		}
		projectTreeComposite.getProjectDetailView().refreshFlatSumCostCTabItem();
	}

}
