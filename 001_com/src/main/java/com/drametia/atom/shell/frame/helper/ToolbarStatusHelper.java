/*
 * Keeps toolbar action enablement and tooltips in step with the focused tab and with the command
 * history. The tab refresh first lets a tab that implements IBuildCommonActionStatus set the
 * shared actions, or turns them all off, and then sets the group-listing actions. In the
 * group-listing tab it refreshes undo/redo directly. In any other tab it disposes the project's
 * command history and then refreshes undo/redo.
 */
package com.drametia.atom.shell.frame.helper;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.FlatCostTabCTabItem;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.CTabItem.MaterialCTabItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.IBuildCommonActionStatus;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.CTabItem;

public class ToolbarStatusHelper {

	public static void refreshUndoRedoAction() {
		Action undoAction = ActionInternalUtil.getAction("com.drametia.atom.shell.UndoAction");
		Action redoAction = ActionInternalUtil.getAction("com.drametia.atom.shell.RedoAction");
		CommandHistoryManager manager = CommandHistoryManager.getInstance();
		// Each '&' in a description becomes six, e.g. 'Cut A&B' becomes 'Cut A&&&&&&B'.
		ActionInternalUtil.setToolTipText("com.drametia.atom.shell.RedoAction",
				manager.getRedoDescription().replace("&", "&&&&&&"));
		ActionInternalUtil.setToolTipText("com.drametia.atom.shell.UndoAction",
				manager.getUndoDescription().replace("&", "&&&&&&"));
		if (undoAction != null) {
			boolean hasUndo = manager.hasUndo();
			// With nothing to undo, the description tooltip set above is blanked on the action
			// object itself and the action is disabled.
			if (!hasUndo)
				undoAction.setToolTipText("");
			undoAction.setEnabled(hasUndo);
		}
		if (redoAction != null) {
			boolean hasRedo = manager.hasRedo();
			if (!hasRedo)
				redoAction.setToolTipText("");
			redoAction.setEnabled(hasRedo);
		}
	}

	/**
	 * Drops the undo/redo history stored under key, then refreshes the toolbar so the buttons
	 * reflect it.
	 */
	public static void diposeUndoRedoAction(Object key) {
		CommandHistoryManager.getInstance().isProjectHasHistory(key);
		CommandHistoryManager.getInstance().disposeHistory(key);
		refreshUndoRedoAction();
	}

	public static void refreshCommonAction(CTabItem focusTabItem, ProjectDetailView prjDetailView) {
		if (focusTabItem instanceof IBuildCommonActionStatus) {
			((IBuildCommonActionStatus)focusTabItem).buildCommonActionStatus();
		}else {
			CommonActionUtils.setAllCommonActionStatus(false);
		}
		
		// In the group-listing tab, the fee-fall, group copy/cut, sign and colour-tag actions are
		// enabled; grpPaste is left as the tab or earlier state set it.
		if(focusTabItem instanceof GrpListingCTabItem) {
			ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffect", true);//费用下落
			ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffectRelation", true);//费用下落
			ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpCopy", true);
			ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpCut", true);
			ActionInternalUtil.setActionEnable(true,
					"com.drametia.atom.shell.sign",
					"com.drametia.atom.shell.colortag",
					"com.drametia.atom.shell.filtercolortag");
			refreshUndoRedoAction();
		}else {
			//不同页面的到IBuildCommonActionStatus处设置
			
			//工料清单页面
			
			ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffect", false);//费用下落
			ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffectRelation", false);//费用下落
			ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpCopy", false);
			ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpCut", false);
			ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpPaste", false);
			
			ActionInternalUtil.setActionEnable("com.drametia.atom.shell.sign", false);

			// Colour tagging stays on only for material and flat-cost tabs; all other non-group
			// tabs disable it.
			ActionInternalUtil.setActionEnable(focusTabItem instanceof MaterialCTabItem || focusTabItem instanceof FlatCostTabCTabItem, "com.drametia.atom.shell.colortag", "com.drametia.atom.shell.filtercolortag");
			
			//如果是项目页签，也需要处理工料机汇总的撤销重做按钮
			
			Project project = prjDetailView.getProject();
			// prjDetailView must be non-null here. When it has no project, the active project is
			// used, so history is cleared for that project instead.
			if(project==null) {
				project = ProjectHelperManager.getInstance().getActiveProject();
			}
			
			diposeUndoRedoAction(project);
		}
	}

}
