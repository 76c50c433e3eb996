/*
 * Switches the selected fall-effect related quotas between automatic and manual summing. Of the
 * selected quotas, only those flagged as fall-effect related and not already in the target mode
 * get a QuotaSetAutoSumCommand. The commands run as one macro through the tree provider. A
 * notifier then reports success, or reports that nothing was set when the macro does not succeed.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quota.QuotaSetAutoSumCommand;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;

/**
 * 批量设置定额子目汇总方式
 *
 */
public class BatchSetQuotaSumAction extends Action {

    private IProjectTreeCompositeProvider projectTreeComposite;
    /**
     * This is the target mode fixed at construction, true for automatic and false for manual, so
     * one instance always sets the same mode.
     */
    private boolean autoSum;

    public BatchSetQuotaSumAction(IProjectTreeCompositeProvider prjTreeProvider, boolean autoSum) {
        // The action is created with empty text.
        super("");
        this.projectTreeComposite = prjTreeProvider;
        this.autoSum = autoSum;
    }

    @Override
    public void run() {
        this.batchSetAutoSum();
    }

    private void batchSetAutoSum() {
        List<Quota> selectQuotas = this.projectTreeComposite.getSelectQuotas();
        if(CollectionUtil.isEmpty(selectQuotas)) {
            DialogAssistant.openInfomation("请选择降效关联定额！");
            return;
        }
        List<Quota> quotas = new ArrayList<>();
        // The flag separates two cases: no related quotas at all, and related quotas that are all
        // already in the target mode.
        boolean flag = false; // 标记是否存在降效关联定额
        for(Quota quota : selectQuotas) {
            if(!quota.isFallEffectRefQuota()) { // 非关联降效定额
                continue;
            }
            flag = true;
            // Quotas already in the target mode are left out, so running the action twice in a row
            // finds nothing to set the second time.
            if(quota.isAutoSum() == autoSum) {
                continue;
            }
            quotas.add(quota);
        }
        if(quotas.isEmpty()) {
            // For example, if two related quotas are selected and both already match the target
            // mode, the flag is true and the "nothing to set" message is shown.
            DialogAssistant.openInfomation(flag ? "没有可设置的降效定额！" : "请选择降效关联定额！");
            return;
        }
        List<UndoableCommand> commands = new ArrayList<>();
        for (Quota quota : quotas) {
            commands.add(new QuotaSetAutoSumCommand(quota, autoSum));
        }
        String description = new StringBuilder().append("批量设置降效定额为").append(autoSum ? "自动" : "手动").append("汇总").toString();
        // The description serves both as the macro name and as the base of the success text; the
        // tab refreshes only on success.
        if(projectTreeComposite.executeAsMacro(description, commands).success()) {
            this.projectTreeComposite.refreshCurTabItem();
            Notifier.notifySuccess(ShellUtils.getActiveShell(), description + "成功！");
        } else {
            Notifier.notifyInfo(ShellUtils.getActiveShell(), "没有可设置的降效定额！");
        }
    }

}
