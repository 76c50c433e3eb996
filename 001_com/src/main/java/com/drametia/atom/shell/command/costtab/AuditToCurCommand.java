/*
 * Copies audited base expressions and rates back onto the current cost items, as an undoable
 * command. At construction, each selected item's code is paired with its current values and the
 * values from its audit record. execute writes the audit values onto the items and undo writes the
 * original values back. Both locate items in the tab by code and send an up-notification through
 * calcNotify after each change.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.QuotaCostTabAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

public class AuditToCurCommand extends CommonCostTabCommand{
    /**
     * Ordered pairs of item code and captured values. Execute and undo both walk them in the order
     * the items were given.
     */
    private Tuples<String, valueItem> tuples = Tuples.create();

    private class valueItem{
        private String baseExpression;
        private double rate;
        private String auditBaseExpr;
        private double auditRate;

        /**
         * Values are copied at construction, so later edits to the item or its audit record do not
         * change what execute or undo apply.
         */
        public valueItem(CalcCostItem item, NormalCalcCostItemAudit audit){
            baseExpression = item.getBaseExpression();
            rate = item.getRate();
            auditBaseExpr = audit.getAuditBaseExpr();
            auditRate = audit.getAuditRate();
        }

        public String getBaseExpression() {
            return baseExpression;
        }

        public double getRate() {
            return rate;
        }

        public String getAuditBaseExpr() {
            return auditBaseExpr;
        }

        public double getAuditRate() {
            return auditRate;
        }
    }

    /**
     * Each item's owner's owner must be a Quota, because getCalcAuditItem casts it.
     */
    public AuditToCurCommand(List<CalcCostItem> calcCostItems, CostTab costTab) {
        super((FlatCostTab) costTab);
        for(CalcCostItem calcCostItem : calcCostItems){
            String code = calcCostItem.getCode();
            NormalCalcCostItemAudit audit = getCalcAuditItem(calcCostItem);
            valueItem valueItem1 = new valueItem(calcCostItem, audit);
            tuples.add(code, valueItem1);
        }
    }

    @Override
    public Result execute() {
        for(Tuple<String, valueItem> tuple :tuples){
            String code = tuple.left();
            // Items are looked up again by code on each run instead of being held directly, so the
            // command works on whatever item instance currently carries that code in the tab.
            int index = costTab.getItemIndexByCode(code);
            CalcCostItem calcCostItem = (CalcCostItem)costTab.getItem(index);
            valueItem valueItem1 = tuple.right();
            calcCostItem.setBaseExpression(valueItem1.getAuditBaseExpr());
            calcCostItem.setRate(valueItem1.getAuditRate());
            calcNotify(calcCostItem);
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return "审转预";
    }

    /**
     * Restores the base expression and rate captured at construction, in the same code order used
     * by execute.
     */
    @Override
    public Result undo() {
        for(Tuple<String, valueItem> tuple :tuples){
            String code = tuple.left();
            int index = costTab.getItemIndexByCode(code);
            CalcCostItem calcCostItem = (CalcCostItem)costTab.getItem(index);
            valueItem valueItem1 = tuple.right();
            calcCostItem.setBaseExpression(valueItem1.getBaseExpression());
            calcCostItem.setRate(valueItem1.getRate());
            calcNotify(calcCostItem);
        }
        return Result.ok();
    }

    /**
     * Builds the quota's audit structure if it has none yet, and creates and registers an empty
     * audit record for a code that has none. As a result, construction can add audit records.
     * Returns null when the quota's audit is not a QuotaAudit.
     */
    private NormalCalcCostItemAudit getCalcAuditItem(CalcCostItem costItem) {
        Quota quota = (Quota) costItem.getOwner().getOwner();
        if (quota.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(quota, false);
        }

        if (quota.getAudit() instanceof QuotaAudit) {
            QuotaAudit audit = (QuotaAudit) quota.getAudit();
            QuotaCostTabAudit tabAudit = audit.getTabAudit();

            NormalCalcCostItemAudit cAudit = tabAudit.getAudit(costItem.getCode());
            if (cAudit == null) {
                cAudit = new NormalCalcCostItemAudit();
                tabAudit.putAudit(costItem.getCode(), cAudit);
            }
            return cAudit;
        }

        return null;
    }

    /**
     * When the tab belongs to a Quota, the audit notification is raised from the quota; otherwise
     * it is raised from the item itself.
     */
    private void calcNotify(CalcCostItem item){
        if(item.getOwnerCostTab().getOwner() instanceof Quota) {
            Quota quota = (Quota)item.getOwnerCostTab().getOwner();
            quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        } else {
            item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
        }
    }
}
