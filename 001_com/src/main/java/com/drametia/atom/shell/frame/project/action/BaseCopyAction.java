/*
 * Serves as the base for project-tree copy and cut actions. It builds the list of items to put on
 * the clipboard from the current tree selection.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.basic.ui.tree.TreeAssistant;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;

public class BaseCopyAction extends ProjectTreeAction {

	protected ProjectTreeComposite projectTreeComposite;

	public BaseCopyAction(ProjectTreeComposite prjTreeProvider,ProjectActionGrp prjActGrp) {
		super(prjTreeProvider,prjActGrp);
		this.projectTreeComposite = prjTreeProvider;
	}


	/**
	 * Returns null after showing a message when nothing is selected, when the project root is
	 * among the selected items, or when the selected rows are of different types, so callers must
	 * check for null.
	 */
	public List<BaseItem> getCopyOrCutItems() {
		List<CostItem> selectItems = prjTreeProvider.getSelectCostItmes();
		Grid prjTree = projectTreeComposite.getGrid();
		if (CollectionUtil.isEmpty(selectItems) || selectItems.contains(prjTreeProvider.getProject())
				|| !TreeAssistant.isSelectSameTypeItems(prjTree)) {
			DialogAssistant.openInfomation("复制失败，是否选择了工程或者选择的工程层次不一样。");
			return null;
		}
		List<BaseItem> result = new ArrayList<>();
		for (BaseItem costItem : selectItems) {
			// A unit-cost spec node adds its children instead of itself. For example, a spec node
			// with three children adds those three items, and the node itself is left out.
			if (projectTreeComposite.getViewCtrl().isUnitCostSpecNode(costItem)) {//复制的是专业措施，其实是复制其下的所有子项
				if (costItem.hasChildren()) {
					result.addAll(costItem.getChildren());
				}
				continue;
			}
			result.add(costItem);
			// A Caption is followed by its related children, so those children are copied together
			// with it.
			if (costItem instanceof Caption) {
				List<BaseItem> children = ((Caption) costItem).getRelatedChildren();
				if (!CollectionUtil.isEmpty(children)) {
					result.addAll(children);
				}
			}
		}
		return result;
	}

}
