/*
 * Sets the pre-audit base expression of one cost item in a quota's table; undo sets the previous
 * expression back. Both go through modifyAuditBaseExpr. It finds the item by code in the quota's
 * current table and gets the item's audit through CostTabAuditHelper. It then sets the expression,
 * recalculates the audit and sends an upward notification. The description is built once in the
 * constructor, so it shows the item name and both expressions as they were then, with nulls
 * replaced by getStringWhetherNull.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.util.CostTabAuditHelper;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

/**
 * 费用清单表，设置费用项的审前基数表达式
 *
 */
public class ModifyAuditBaseExpCommand extends UndoableCommand {
    /**
     * 费用项编码
    */
    private String itemCode;
    /**
     * 新基数表达式
     */
    private String newExp;
    /**
     * 原基数表达式
     */
    private String oldExp;
    /**
     * helper and audit are replaced on every modifyAuditBaseExpr call; they only hold the most
     * recent lookup.
     */
    private CostTabAuditHelper helper;
    private NormalCalcCostItemAudit audit;
    private String desc;
    private Quota quota;

    public ModifyAuditBaseExpCommand(FlatCalcCostItem item, String auditBaseExpression, String  oldExp, Quota quota) {
        this.itemCode = item.getCode();
        this.newExp = auditBaseExpression;
        this.oldExp = oldExp;
        this.quota = quota;
        this.desc = new StringBuilder("设置费用项【").append(StringUtil.getStringWhetherNull(item.getName()))
                .append("】的审前基数表达式【").append(StringUtil.getStringWhetherNull(oldExp))
                .append("】->【").append(StringUtil.getStringWhetherNull(auditBaseExpression)).append("】").toString();
    }

    @Override
    public Result execute() {
        modifyAuditBaseExpr(newExp);
        return Result.ok();
    }
    /**
     * Recalculates first and then notifies. An item without its own audit notifies its owning
     * Quota; otherwise the item itself sends the message.
     */
    private void calcNotify(FlatCalcCostItem calcItem) {
        calcCalcCostItemAudit(calcItem);
        if (calcItem.getAudit() == null) {
            if (calcItem.getOwnerCostTab().getOwner() instanceof Quota) {
                Quota quota = (Quota) calcItem.getOwnerCostTab().getOwner();
                quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
            }
        } else {
            calcItem.calcAuditNotify(calcItem, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public Result undo() {
        modifyAuditBaseExpr(oldExp);
        return Result.ok();
    }

    /**
     * itemCode must still be in the quota's current table. The helper is built from the item found
     * now, not from the item given to the constructor.
     */
    private void modifyAuditBaseExpr(String auditBaseExpr) {
        FlatCostTab costTab = (FlatCostTab) quota.getCostTab();
        int index = costTab.getItemIndexByCode(itemCode);
        FlatCalcCostItem calcCostItem = (FlatCalcCostItem) costTab.getItem(index);
        helper = new CostTabAuditHelper(calcCostItem);
        audit = helper.getQuotaCalcAuditItem();
        audit.setAuditBaseExpr(auditBaseExpr);
        calcNotify(calcCostItem);
    }

    /**
     * Finds the audit to recalculate. With no audit on the item, it takes the entry for the item's
     * code from the quota's QuotaAudit table audit. Otherwise it uses the item's own audit if that
     * is a NormalCalcCostItemAudit.
     */
    private void calcCalcCostItemAudit(FlatCalcCostItem calcItem) {
        NormalCalcCostItemAudit audit = null;
        if (calcItem.getAudit() == null) {
            if (calcItem.getOwnerCostTab().getOwner() instanceof Quota) {
                Quota quota = (Quota) calcItem.getOwnerCostTab().getOwner();
                if (quota.getAudit() instanceof QuotaAudit) {
                    QuotaAudit qAudit = (QuotaAudit) quota.getAudit();
                    audit = qAudit.getTabAudit().getAudit(calcItem.getCode());
                }
            }
        } else {
            if (calcItem.getAudit() instanceof NormalCalcCostItemAudit) {
                audit = (NormalCalcCostItemAudit)calcItem.getAudit();
            }
        }
        // Recalculation happens only when an audit was found and the item's root is a Project,
        // whose project parameters are passed to calc; otherwise nothing is recalculated.
        if (audit != null) {
            IBaseItem root = calcItem.getRoot();
            if (root instanceof Project) {
                // The audit is marked as not calculated before calc is called.
                audit.setCalced(false);
                audit.calc(calcItem, ((Project) root).getProjectParam());
            }
        }
    }
}
