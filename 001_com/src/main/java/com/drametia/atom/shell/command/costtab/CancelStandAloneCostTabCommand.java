/*
 * Switches a quota from its own cost tab back to the template cost tab, as an undoable command.
 * The tab in use at construction is kept and set back on the quota on undo. Both directions then
 * send audit and calculation notifications.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.FlatCostTabHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

public class CancelStandAloneCostTabCommand extends UndoableCommand {
    private FlatCostTabHandler handler;
    private FlatCostTab backupCostTab;
    private Quota quota;
    private boolean tag;

    public CancelStandAloneCostTabCommand(Quota quota) {
        this.quota = quota;
        handler = new FlatCostTabHandler();
        // Keeps the tab object itself rather than a copy, so undo reinstates that same instance.
        backupCostTab = (FlatCostTab) quota.getCostTab();
    }

    @Override
    public Result execute() {
        // The result of the switch is stored for callers to read through isTag after execute.
        tag = handler.useTemplateCostTab(quota);
        calcNotify();
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return new StringBuilder("取消定额【").append(quota.getName()).append("】的独立取费").toString();
    }

    @Override
    public Result undo() {
        quota.setCostTab(backupCostTab);
        calcNotify();
        return Result.ok();
    }

    public boolean isTag() {
        return tag;
    }

    /**
     * The audit notification on the cost tab goes first. It is followed by an up and then a down
     * calculation notification on the quota.
     */
    protected void calcNotify() {
        quota.calcAuditNotify(quota.getCostTab(), IMessage.MsgType.UPMSG_TYPE);

        quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
    }
}
