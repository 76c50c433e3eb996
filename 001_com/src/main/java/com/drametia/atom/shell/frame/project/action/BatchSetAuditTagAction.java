/*
 * Sets or clears the audit tag on every caption, listing and quota item of a project. The
 * no-argument run covers the whole project rather than the selection, and the overloads narrow
 * down to a chosen item list. A dialog supplies the new tag, and one ModifyAuditCommand per
 * eligible item is gathered into a single macro run through the shared command history, so the
 * whole batch undoes as one step.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.ModifyAuditCommand;
import com.drametia.atom.shell.dialog.SetAuditTagDialog;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * 批量设置审核标记
 *
 */
public class BatchSetAuditTagAction extends ProjectTreeAction {
    
    /**
     * Uses the single-argument ProjectTreeAction constructor, so no action group is kept.
     */
    public BatchSetAuditTagAction(IProjectTreeCompositeProvider prjTreeProvider) {
        super(prjTreeProvider);
        setText("批量设置审核标记");
    }
    
    /**
     * Works on the entire project, then refreshes only the current tab.
     */
    @Override
    public void run() {
        Project project = this.prjTreeProvider.getProject();
        this.run(project);
        // 刷新界面
        this.prjTreeProvider.refreshCurTabItem();
    }
    
    /**
     * Collects every Caption, Listing and Quota item in the project and returns without a dialog
     * when there are none.
     */
    public void run(Project project) {
        List<BaseItem> items = project.getChildItemByClass(Caption.class, Listing.class, Quota.class);
        if (CollectionUtil.isEmpty(items)) {
            return ;
        }
        this.run(project, items);
    }

    /**
     * Entry point for callers that already hold an item list; the dialog is parented on the
     * currently active shell.
     */
    public void run(Project project, List<BaseItem> lstBaseItems) {
        Shell shell = ShellUtils.getActiveShell();
        this.batchSetAuditTag(shell, project, lstBaseItems);
    }
    
    private void batchSetAuditTag(Shell shell, Project project, List<BaseItem> items) {
        if (CollectionUtil.isEmpty(items)) {
            return ;
        }
        // 弹出对话框
        SetAuditTagDialog tagDialog = new SetAuditTagDialog(shell, project);
        // Cancelling the dialog leaves every item unchanged.
        if (tagDialog.open() == Window.OK) {
            String newTag = tagDialog.getNewTag();// 获取输入的内容
            // A null tag aborts, while an empty tag is applied and clears the tags, with the macro
            // labelled accordingly.
            if(newTag == null) {
                return;
            }
            String info = "批量设置审核标记";
            if (StringUtil.isStringEmptyOrNull(newTag)) {
                info = "批量清空审核标记";
            }
            MacroCommand macroCommand = new MacroCommand(info);
            List<UndoableCommand> cmds = new ArrayList<>();
            for (BaseItem baseItem : items) {
                // Each item is cast to CostItem, so the list must hold only CostItem instances.
                IAudit audit = ((CostItem) baseItem).getAudit();
                // Only items whose audit is a BaseAudit get a command; the rest are skipped
                // without notice.
                if (audit instanceof BaseAudit) {
                    ModifyAuditCommand modifyAuditCommand = new ModifyAuditCommand();
                    modifyAuditCommand.initialize(baseItem, "audit.tag", newTag);
                    cmds.add(modifyAuditCommand);
                }
            }
            macroCommand.addCommands(cmds);
            // Running the commands as one macro makes the whole batch a single undoable entry.
            CommandHistoryManager.getInstance().execute(macroCommand);
        } else {
            return ;
        }
        
    }

}
