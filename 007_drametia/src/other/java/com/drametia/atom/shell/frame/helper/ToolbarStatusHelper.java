/*
 * Keeps toolbar actions in step with the focused tab and the undo/redo history.
 * refreshCommonAction first sets the common actions and then branches. With a group-listing tab in
 * focus, it enables the listing actions according to contract status and refreshes undo/redo.
 * Otherwise it disables those actions and disposes the project's undo/redo history.
 * refreshUndoRedoAction takes tooltips and enabled state from the shared command history manager.
 */
package com.drametia.atom.shell.frame.helper;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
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

/**
 * 工具栏通用状态处理工具类
 *
 */
public class ToolbarStatusHelper {


    /**
     * 刷新redo/undo工具栏
     */
    public static void refreshUndoRedoAction() {
        Action undoAction = ActionInternalUtil.getAction("com.drametia.atom.shell.UndoAction"); //$NON-NLS-1$
        Action redoAction = ActionInternalUtil.getAction("com.drametia.atom.shell.RedoAction"); //$NON-NLS-1$
        CommandHistoryManager manager = CommandHistoryManager.getInstance();
        // Tooltips are set by action ID before the null checks, with each & in the description
        // replaced by six. The tooltip is cleared below when the action is unavailable.
        ActionInternalUtil.setToolTipText("com.drametia.atom.shell.RedoAction", manager.getRedoDescription().replace("&", "&&&&&&")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ActionInternalUtil.setToolTipText("com.drametia.atom.shell.UndoAction", manager.getUndoDescription().replace("&", "&&&&&&")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // An action that cannot be found by its ID is skipped.
        if (undoAction != null) {
            boolean hasUndo = manager.hasUndo();
            // 不可用时清空提示
            if (!hasUndo) {
                undoAction.setToolTipText(""); //$NON-NLS-1$
            }
            undoAction.setEnabled(hasUndo);
        }
        if (redoAction != null) {
            boolean hasRedo = manager.hasRedo();
            // 不可用时清空提示
            if (!hasRedo) {
                redoAction.setToolTipText(""); //$NON-NLS-1$
            }
            redoAction.setEnabled(hasRedo);
        }
    }

    /**
     * 指定工程的redo/undo历史记录清除
     */
    public static void diposeUndoRedoAction(Object key) {
        // 如果当前没有历史,则需要将redo/undo工具栏按钮制灰处理
        CommandHistoryManager.getInstance().isProjectHasHistory(key);
        // The key's history is disposed before the refresh, so the buttons reflect what remains
        // for the active history.
        CommandHistoryManager.getInstance().disposeHistory(key);
        refreshUndoRedoAction();
    }

    /**
     * 刷新通用工具条
     */
    public static void refreshCommonAction(CTabItem focusTabItem, ProjectDetailView prjDetailView) {
        // 刷新通用工具栏
        if (focusTabItem instanceof IBuildCommonActionStatus) {
            ((IBuildCommonActionStatus) focusTabItem).buildCommonActionStatus();
        } else {
            // A tab that cannot build its own status turns every common action off.
            CommonActionUtils.setAllCommonActionStatus(false);
        }

        // 根据合同状态刷新工具栏
        boolean hasContract = false;
        // With no settlement service, hasContract stays false and the contract-dependent actions
        // stay enabled.
        IProgressSettlementService service = (IProgressSettlementService) ServiceFactory.createService(IProgressSettlementService.class);
        if (service != null) {
            hasContract = service.hasContract(prjDetailView.getSelectedItem());
        }
        if (focusTabItem instanceof GrpListingCTabItem) {
            ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffect", !hasContract); //$NON-NLS-1$
            ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffectRelation", !hasContract); //$NON-NLS-1$
            // Copy stays enabled even with a contract, while cut and both fall-effect actions are
            // disabled; paste is not touched in this branch.
            ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpCopy", true); //$NON-NLS-1$
            ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpCut", !hasContract); //$NON-NLS-1$
            ActionInternalUtil.setActionEnable(true, new String[] {"com.drametia.atom.shell.sign", "com.drametia.atom.shell.colortag", "com.drametia.atom.shell.filtercolortag"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            refreshUndoRedoAction();
        } else {
            ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffect", false); //$NON-NLS-1$
            ActionInternalUtil.setActionEnable("com.drametia.atom.shell.fallEffectRelation", false); //$NON-NLS-1$
            ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpCopy", false); //$NON-NLS-1$
            ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpCut", false); //$NON-NLS-1$
            ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpPaste", false); //$NON-NLS-1$
            ActionInternalUtil.setActionEnable("com.drametia.atom.shell.sign", false); //$NON-NLS-1$
            // Colour tag and its filter stay enabled only for material and flat cost tabs.
            ActionInternalUtil.setActionEnable(focusTabItem instanceof MaterialCTabItem || focusTabItem instanceof FlatCostTabCTabItem, new String[] {"com.drametia.atom.shell.colortag", "com.drametia.atom.shell.filtercolortag"}); //$NON-NLS-1$ //$NON-NLS-2$
            // Falls back to the active project when the view has none. That project is the key
            // whose undo/redo history is disposed, which also refreshes the undo/redo buttons.
            Project project = prjDetailView.getProject();
            if (project == null) {
                project = ProjectHelperManager.getInstance().getActiveProject();
            }
            ToolbarStatusHelper.diposeUndoRedoAction(project);
        }
    }
}
