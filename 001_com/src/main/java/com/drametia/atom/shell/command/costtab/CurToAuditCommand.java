/*
 * Copies each selected cost item's current base expression, rate, base value and total into its
 * audit record, as an undoable command. Before any change, it saves copies of the existing audit
 * records and remembers which items had no record. The first execute writes the values and saves
 * the results for redo. Undo removes the records created for items that had none, restores the
 * saved copies and sends notifications.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.costtab.util.CostTabAuditHelper;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CurToAuditCommand extends CommonCostTabCommand {
    private List<CalcCostItem> selectItems;
    private String description;
    private CostTabAuditHelper helper;
    /**
     * Items that had no audit record at construction; undo deletes their records instead of
     * restoring values.
     */
    private List<CalcCostItem> emptyAuditCostItem;
    /**
     * Copies of audit records as they were before execute, used by undo.
     */
    private Tuples<CalcCostItem, NormalCalcCostItemAudit> origCalcItemTuples = Tuples.create();
    /**
     * Copies of audit records as they were after the first execute; a non-empty list means later
     * executes are redos.
     */
    private Tuples<CalcCostItem, NormalCalcCostItemAudit> changeCalcItemTuples = Tuples.create();

    public CurToAuditCommand(List<CalcCostItem> selectItems, Quota quota, CostTab costTab) {
        super((FlatCostTab) costTab);
        this.selectItems = selectItems;
        this.helper = new CostTabAuditHelper(quota);

        backup();
        setDescription();
    }

    /**
     * With one item the description names it; with two or more it is a generic message.
     */
    private void setDescription() {
        if(selectItems.size() > 1) {
            description = "执行费用表预转审";
            return;
        }
        description = String.format("费用项【%s】执行预转审", StringUtil.getStringWhetherNull(selectItems.get(0).getDispName()));
    }

    /**
     * Uses the lookup that does not create records, so items without an audit record are detected
     * here rather than given an empty one.
     */
    private void backup(){
        if(emptyAuditCostItem == null){
            emptyAuditCostItem = new ArrayList<>();
        }
        for(CalcCostItem calcCostItem : selectItems){
            NormalCalcCostItemAudit audit = helper.getQuotaCalcAuditItemWithoutNew(calcCostItem.getCode());
            if(audit == null){
                emptyAuditCostItem.add(calcCostItem);
                continue;
            }
            NormalCalcCostItemAudit tempAudit = new NormalCalcCostItemAudit();
            tempAudit.backupProperty(audit);
            origCalcItemTuples.add(calcCostItem, tempAudit);
        }
    }

    @Override
    public Result execute() {
        // Redo path: replays the values saved by the first execute instead of reading the items
        // again.
        if (!changeCalcItemTuples.isEmpty()) {
            setCostTabAuditByTuples(changeCalcItemTuples);
            return Result.ok();
        }
        for(CalcCostItem calcItem : selectItems){
            // This lookup returns an audit record for the code to write into, including items that
            // had none at construction.
            NormalCalcCostItemAudit audit = helper.getQuotaCalcAuditItem(calcItem.getCode());
            audit.setAuditBaseExpr(calcItem.getBaseExpression());
            audit.setAuditRate(calcItem.getRate());
            audit.setAuditBaseValue(calcItem.getBase().getValue());
            audit.setAuditTotal(calcItem.getTotal());

            calcAuditNotify(calcItem);
            addChangeCalcItemTuples(calcItem, audit);
        }

        return Result.ok();
    }

    /**
     * Returns null when the code is not in this tab, since the tab reports -1 for a missing code.
     */
    private CalcCostItem getCalcCostItem(String code) {
        int itemIndex = costTab.getItemIndexByCode(code);
        if (itemIndex != -1) {
            return (CalcCostItem) costTab.getItem(itemIndex);
        }
        return null;
    }

    private void addChangeCalcItemTuples(CalcCostItem calcItem, NormalCalcCostItemAudit audit) {
        NormalCalcCostItemAudit tempAudit = new NormalCalcCostItemAudit();
        tempAudit.backupProperty(audit);
        changeCalcItemTuples.add(calcItem, tempAudit);
    }

    /**
     * Reports false because only audit records change and the cost tab itself is not replaced.
     */
    @Override
    public boolean needsApplyNewCostTab() {
        return false;
    }

    /**
     * Does nothing for an item whose code is no longer in the tab. Otherwise it notifies from the
     * owning quota, or from the item when the tab's owner is not a Quota.
     */
    private void calcAuditNotify(CalcCostItem calcItem){
        CalcCostItem calcCostItem = getCalcCostItem(calcItem.getCode());
        if(calcCostItem == null){
            return;
        }
        if(calcCostItem.getOwnerCostTab().getOwner() instanceof Quota) {
            Quota quota = (Quota)calcCostItem.getOwnerCostTab().getOwner();
            quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        } else {
            calcCostItem.calcAuditNotify(calcCostItem, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Result undo() {
        // Fails only when there is neither a list of items without records nor any saved original
        // record.
        if(emptyAuditCostItem == null && origCalcItemTuples.isEmpty()){
            return Result.fail("没有可撤销的预转审项");
        }
        restoreCur2Audit();
        return Result.ok();
    }

    private void restoreCur2Audit(){
        // Records created by execute are removed first, and saved originals are restored after, so
        // every selected item goes back to its state before execute.
        if(!CollectionUtil.isEmpty(emptyAuditCostItem)) {
            restoreEmptyAuditCostItem();
        }
        setCostTabAuditByTuples(origCalcItemTuples);
        for (CalcCostItem calcCostItem : selectItems) {
            calcAuditNotify(calcCostItem);
        }
    }

    /**
     * Copies the four audit values from each saved copy onto the record currently registered for
     * that code. The item is then notified.
     */
    private void setCostTabAuditByTuples(Tuples<CalcCostItem, NormalCalcCostItemAudit> calcItemtuples){
        for (Tuple<CalcCostItem, NormalCalcCostItemAudit> tuple : calcItemtuples){
            NormalCalcCostItemAudit curAudit = helper.getQuotaCalcAuditItem(tuple.left().getCode());
            curAudit.setAuditBaseExpr(tuple.right().getAuditBaseExpr());
            curAudit.setAuditBaseValue(tuple.right().getAuditBaseValue());
            curAudit.setAuditRate(tuple.right().getAuditRate());
            curAudit.setAuditTotal(tuple.right().getAuditTotal());
            calcAuditNotify(tuple.left());
        }
    }

    /**
     * Stops without error when the tab audit is missing or has no records, since there is nothing
     * to remove.
     */
    private void restoreEmptyAuditCostItem(){
        if(helper.getTabAudit() == null){
            return;
        }
        Map<String, NormalCalcCostItemAudit> auditMap = helper.getTabAudit().getAuditMap();
        if(auditMap.isEmpty()){
            return;
        }
        for(CalcCostItem calcCostItem : emptyAuditCostItem){
            auditMap.remove(calcCostItem.getCode());
        }
    }
}
