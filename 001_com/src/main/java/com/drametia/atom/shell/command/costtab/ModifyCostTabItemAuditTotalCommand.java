/*
 * Changes the pre-audit total of one cost item and keeps its audit base in step with it. execute
 * looks up the item's audit record by code through CostTabAuditHelper, clones it as a snapshot,
 * writes the new total, derives a base value from the total and the audit rate, and hands that
 * base to ModifyAuditBaseExpCommand to rewrite the base expression. undo puts the snapshot back
 * into the table audit map and asks the owning quota to recalculate its audit data upward and
 * downward. undo relies on the snapshot taken by execute, so execute must run first.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaCostTabAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.costtab.util.CostTabAuditHelper;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

/**
 * 修改费用项审前费用
 */
public class ModifyCostTabItemAuditTotalCommand extends UndoableCommand {

    // 需要修改审前金额的费用项
    private FlatCalcCostItem item;
    // 用户输入值
    private Double input;
    // 审前金额原值
    private Double orignValue;
    // 审前业务辅助器
    private CostTabAuditHelper auditHelper;
    // 原始的审核项
    private NormalCalcCostItemAudit orignAudit;
    // 当前费用项的所在的费用表
    private CostTab costTab;

    /**
     * Constructs a new command with the specified receiver.
     *
     * @param item  费用项
     * @param input 用户输入的值
     */
    public ModifyCostTabItemAuditTotalCommand(FlatCalcCostItem item, Double input) {
        this.item = item;
        this.costTab = item.getOwnerCostTab();
        this.input = input;
        this.auditHelper = new CostTabAuditHelper(item);
    }

    @Override
    public Result execute() {
        final NormalCalcCostItemAudit audit = auditHelper.getQuotaCalcAuditItem(item.getCode());
        // 审前数对比
        orignValue = audit != null ? audit.getAuditTotal() : null;
        // input must be non-null because it is compared with equals. When there is no audit record
        // for the code, or the total is unchanged, the command fails and changes nothing.
        if (audit != null && !input.equals(audit.getAuditTotal())) {
            try {
                this.orignAudit = (NormalCalcCostItemAudit) audit.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            // The base is total × 100 / rate, rounded to 5 places, so a total of 250 at rate 50
            // gives a base of 500. A rate within 1E-7 of zero is treated as unset: the rate
            // becomes 100 and the base equals the total.
            if (Math.abs(audit.getAuditRate()) > 1E-7) {
                audit.setAuditTotal(input);
                return setAuditVal(item,
                        FuncMath.roundFloatTo(input * 100 / audit.getAuditRate(), 5));
            } else {
                audit.setAuditTotal(input);
                audit.setAuditRate(100d);
                return setAuditVal(item, input);
            }
        } else {
            return Result.fail("审前为空或数值未变");
        }
    }


    @Override
    public String getDescription() {
        return new StringBuilder("修改费用项【")
                .append(StringUtil.getStringWhetherNull(item.getName()))
                .append("】的审前费用：")
                .append(orignValue)
                .append("->")
                .append(input)
                .toString();
    }

    @Override
    public Result undo() {
        QuotaCostTabAudit tabAudit = auditHelper.getTabAudit();
        Map<String, NormalCalcCostItemAudit> auditMap = tabAudit.getAuditMap();
        // Replacing the entry by code swaps the edited record for the pre-edit clone, so later
        // lookups by code see the old total and rate.
        auditMap.remove(item.getCode());
        auditMap.put(item.getCode(), orignAudit);

        Quota quota = (Quota) item.getOwner().getOwner();
        // Both directions are notified so that values derived from the audit data are recalculated
        // after the restore.
        quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        quota.calcAuditNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
        return Result.ok();
    }

    /**
     * 设置审前基数值，并据此修改审前基数表达式
     *
     * @param item  费用项
     * @param input 审前基数值
     */
    private Result setAuditVal(FlatCalcCostItem item, Double input) {
        // Looks the record up again by code, so it acts on whatever record the helper currently
        // holds for the item. With no record it fails with "error".
        NormalCalcCostItemAudit audit = auditHelper.getQuotaCalcAuditItem(item.getCode());
        if (audit != null) {
            audit.setAuditBaseValue(input);
            ModifyAuditBaseExpCommand modifyAuditBaseExpCommand = new ModifyAuditBaseExpCommand(item,
                    StringUtil.formatDecimalByDef(input),
                    audit.getAuditBaseExpr(),
                    (Quota) costTab.getOwner());
            // The expression is rebuilt from the formatted base value and the record's current
            // expression. This nested command runs at once and is not returned to the caller.
            modifyAuditBaseExpCommand.execute();
            return Result.ok();
        } else {
            return Result.fail("error");
        }
    }
}
