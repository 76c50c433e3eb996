/*
 * Sets the pre-audit base value of a cost item and, in the same step, its pre-audit base
 * expression through a nested ModifyAuditBaseExpCommand; undo reverses both. The original value is
 * read in the constructor. The nested command is created on the first execute, so the expression
 * current at that moment becomes its old expression. Later executes reuse that command. undo calls
 * the nested command, so execute must have run before it.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.costtab.util.CostTabAuditHelper;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

public class ModifyCostTabItemAuditBaseValCommand extends UndoableCommand {
    private FlatCalcCostItem flatCalcCostItem;
    private CostTabAuditHelper helper;
    private Double inputAuditBaseValue;
    private Double origAuditBaseValue;
    private String auditItemExpression;
    private ModifyAuditBaseExpCommand command;
    private Quota quota;

    public ModifyCostTabItemAuditBaseValCommand(FlatCalcCostItem selectItem, Double inputValue, String auditBaseExpr) {
        this.flatCalcCostItem = selectItem;
        // The selected item's owner's owner must be a Quota, or this cast fails.
        quota = (Quota) selectItem.getOwner().getOwner();
        helper = new CostTabAuditHelper(quota);
        // Original value captured at construction, not at execute time.
        origAuditBaseValue = helper.getQuotaCalcAuditItem(flatCalcCostItem.getCode()).getAuditBaseValue();
        this.inputAuditBaseValue = inputValue;
        this.auditItemExpression = auditBaseExpr;
    }

    @Override
    public Result execute() {
        NormalCalcCostItemAudit audit = helper.getQuotaCalcAuditItem(flatCalcCostItem.getCode());
        audit.setAuditBaseValue(inputAuditBaseValue);
        return setAuditBaseExpr(audit);
    }

    private Result setAuditBaseExpr(NormalCalcCostItemAudit audit) {
        // Created only once, so a repeated execute does not record the new expression as the old
        // one.
        if (command == null) {
            command =  new ModifyAuditBaseExpCommand(flatCalcCostItem, auditItemExpression, audit.getAuditBaseExpr(), quota);
        }
        return command.execute();
    }

    @Override
    public String getDescription() {
        return String.format("修改费用项【%s】的审前基数值：【%s】->【%s】", StringUtil.getStringWhetherNull(this.flatCalcCostItem.getName()), origAuditBaseValue, inputAuditBaseValue);
    }

    @Override
    public Result undo() {
        NormalCalcCostItemAudit audit = helper.getQuotaCalcAuditItem(flatCalcCostItem.getCode());
        // The value is restored before the expression is undone.
        audit.setAuditBaseValue(origAuditBaseValue);
        command.undo();
        return Result.ok();
    }
}
