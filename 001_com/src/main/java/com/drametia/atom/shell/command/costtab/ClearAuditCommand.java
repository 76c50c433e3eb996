/*
 * Clears the audit figures of selected cost items on a quota and can restore them on undo. At
 * construction, a memento of four audit fields is taken for each item, keyed by item code. execute
 * blanks those fields, undo writes the mementos back, and both end with one audit notification on
 * the quota.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.QuotaCostTabAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

public class ClearAuditCommand extends UndoableCommand {
    private Quota quota;
    /**
     * These property names decide which audit fields the memento saves and restores. They must
     * match the fields that execute resets.
     */
    private List<String> fieldNames = CollectionUtil.asList("auditBaseExpr", "auditBaseValue", "auditRate", "auditTotal");
    private Tuples<String, MementoUtil.DynamicMemento> codeMemento = Tuples.create();

    public ClearAuditCommand(Quota quota, List<CalcCostItem> calcCostItems) {
        this.quota = quota;
        for(CalcCostItem calcCostItem : calcCostItems){
            NormalCalcCostItemAudit audit = getCalcAuditItem(calcCostItem);
            // Snapshots are taken at construction, before any clearing, so undo restores the
            // values present when the command was created.
            MementoUtil.DynamicMemento memento = MementoUtil.memento(audit, fieldNames);
            codeMemento.add(calcCostItem.getCode(), memento);
        }
    }

    @Override
    public Result execute() {
        for(Tuple<String, MementoUtil.DynamicMemento> tuple : codeMemento){
            NormalCalcCostItemAudit audit = getCalcAuditItem(tuple.left());
            // The expression is set to an empty string and the base value, rate and total to 0.
            audit.setAuditBaseExpr("");
            audit.setAuditBaseValue(0);
            audit.setAuditRate(0);
            audit.setAuditTotal(0);
        }
        calcAuditNotify();
        return Result.ok();
    }

    /**
     * Builds the quota's audit structure if it is missing, and creates and registers an empty
     * record for an unknown code, so construction can add records. Returns null when the audit is
     * not a QuotaAudit.
     */
    private NormalCalcCostItemAudit getCalcAuditItem(String code) {
        if (quota.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(quota, false);
        }

        if (quota.getAudit() instanceof QuotaAudit) {
            QuotaAudit audit = (QuotaAudit) quota.getAudit();
            QuotaCostTabAudit tabAudit = audit.getTabAudit();

            NormalCalcCostItemAudit cAudit = tabAudit.getAudit(code);
            if (cAudit == null) {
                cAudit = new NormalCalcCostItemAudit();
                tabAudit.putAudit(code, cAudit);
            }
            return cAudit;
        }

        return null;
    }

    @Override
    public String getDescription() {
        return "清空审前量";
    }

    @Override
    public Result undo() {
        for(Tuple<String, MementoUtil.DynamicMemento> tuple : codeMemento){
            NormalCalcCostItemAudit audit = getCalcAuditItem(tuple.left());
            // Restores only the four named fields onto the record currently registered for the
            // code.
            MementoUtil.restore(audit, tuple.right());
        }
        calcAuditNotify();
        return Result.ok();
    }

    private NormalCalcCostItemAudit getCalcAuditItem(CalcCostItem costItem) {
        return getCalcAuditItem(costItem.getCode());
    }

    private void calcAuditNotify(){
        quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
    }
}
