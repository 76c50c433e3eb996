/*
 * Serves as the base for project-tree paste actions. It provides two helpers for subclasses: one
 * checks whether the clipboard content may be pasted under a given item, and one decides which
 * item will own the pasted nodes.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.shell.frame.CTabItem.projecttree.PasteOwnerSelectDialog;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.basic.ui.tree.TreeAssistant;
import com.drametia.basic.ui.util.ShellUtils;

import org.eclipse.jface.dialogs.Dialog;

public class BasePasteAction extends ProjectTreeAction {

	protected ProjectTreeComposite projectTreeComposite;

	public BasePasteAction(ProjectTreeComposite prjTreeProvider,ProjectActionGrp prjActGrp) {
		super(prjTreeProvider,prjActGrp);
		this.projectTreeComposite = prjTreeProvider;
	}

	/**
	 * 剪贴板是否可以粘贴
	 */
	protected boolean canPaste(BaseItem item) {
		ClipModel model = null;
		try {
			model = ClipBoardManager.getInstance().getDataFromClipBoard();
			// An empty clipboard is never pasteable.
			if (model == null)
				return false;
			Project srcProject = model.getProject();
			IBaseItem tgtRoot = item.getRoot();
			// The paste is allowed when the clipboard has no source project, or when the target
			// does not sit under a Project, because then there is nothing to compare.
			if (srcProject == null || !(tgtRoot instanceof Project))
				return true;
			Project tgtProject = (Project) tgtRoot;
			// Otherwise the source and the target must agree on isUnitCost. Both being unit-cost,
			// or both not, allows the paste; a mix refuses it.
			if (srcProject.isUnitCost() == tgtProject.isUnitCost()) {
				return true;
			} else
				return false;
		} catch (BusinessException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * 获取粘贴的父项,如果选中的是多层次项,则让用户选择粘贴到哪个层次
	 */
	protected BaseItem getPasteOwnerItem() {
		// When several rows are selected, the user picks the owner in PasteOwnerSelectDialog, and
		// a cancelled dialog returns null. A single selection uses the first selected item
		// directly.
		if (TreeAssistant.isTreeMultySelect(projectTreeComposite.getGrid())) {
			PasteOwnerSelectDialog dialog = new PasteOwnerSelectDialog(ShellUtils.getActiveShell(),
					projectTreeComposite.getSelectCostItmes());
			if(dialog.open() == Dialog.OK) {
				return dialog.getSelectOwner();
			}
			return null;
		} else {
			return projectTreeComposite.getFirstSelectItem();
		}
	}

}
