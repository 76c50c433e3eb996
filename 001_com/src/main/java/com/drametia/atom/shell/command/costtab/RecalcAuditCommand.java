/*
 * Recalculates the audit data of a quota's cost table and can roll it back. The constructor clones
 * the quota's audit as a snapshot. execute sends upward and downward audit recalculation notices
 * to the quota's cost table. undo copies the snapshot back into the quota's audit, or into a new
 * QuotaAudit when the current audit is of another type, and then runs execute again.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

/**
 * 重算指定单价的费用表审前数据
 */
public class RecalcAuditCommand extends UndoableCommand {

    /**
     * 当前单价审核数据的快照
     */
    private QuotaAudit backup;
    private Quota quota;

    /**
     * 构造方法
     *
     * @param quota 目标单价
     */
    public RecalcAuditCommand(Quota quota) {
        this.quota = quota;
        try {
            this.backup = (QuotaAudit) quota.getAudit().clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Result execute() {
        CostTab ct = quota.getCostTab();
        // A quota without a cost table makes execute a successful no-op.
        if (ct != null) {
            ct.calcAuditNotify(ct, IMessage.MsgType.UPMSG_TYPE);
            ct.calcAuditNotify(ct, IMessage.MsgType.DOWNMSG_TYPE);
        }

        return Result.ok();
    }

    @Override
    public Result undo() {
        // With no snapshot, undo leaves everything as it is and still reports success.
        if (this.backup == null) {
            return Result.ok();
        }
        IAudit audit = quota.getAudit();
        if (audit instanceof QuotaAudit) {
            ((QuotaAudit) audit).assign(this.backup);
        } else {
            QuotaAudit newAudit = new QuotaAudit();
            newAudit.assign(backup);
            quota.setAudit(newAudit);
        }
        // Re-running the recalculation lets the restored audit values flow through to the table.
        return execute();
    }

    @Override
    public String getDescription() {
        return new StringBuilder(quota.toString())
                .append("的费用表审前重算")
                .toString();
    }
}
