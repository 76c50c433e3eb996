/*
 * Base for undoable commands that edit a quota's flat cost tab. It holds the tab for subclasses
 * and offers result helpers and a recalculation notification.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

public abstract class CommonCostTabCommand extends UndoableCommand {
    protected FlatCostTab costTab;

    public CommonCostTabCommand(FlatCostTab costTab) {
        this.costTab = costTab;
    }

    /**
     * Defaults to true, and subclasses override it to false when they do not replace the tab.
     */
    public boolean needsApplyNewCostTab() {
        return true;
    }

    protected Result ok() {
        return Result.ok();
    }

    protected Result fail(String msg) {
        return Result.fail(msg);
    }

    /**
     * Sends notifications only when the tab's owner is a Quota, first upward and then downward.
     * Tabs with any other owner are left without notification.
     */
    protected void calcNotify(CostTab costTab) {
        IBaseItem owner = costTab.getOwner();
        if (owner instanceof Quota) {
            calcNotify((Quota)owner);
        }

    }

    protected void calcNotify(Quota quota) {
        quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
    }
}
