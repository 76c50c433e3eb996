/*
 * Sets the pre-audit rate of a cost item in a quota's table; undo puts the item's earlier audit
 * entry back in the table audit's map. On the first execute the command records the item's code,
 * or its index when the code is empty. Later calls find the item again through initNewItem.
 * execute changes the rate only when an audit exists and the rate differs. It then recalculates
 * the audit, notifies the item or quota, and sends upward and downward messages from the quota.
 * undo replaces the map entry with a clone taken before the change.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.QuotaCostTabAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.util.CostTabAuditHelper;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

/**
 * 清单表，审前费率编辑处理命令
 */
public class ModifyCostTabItemAuditRateCommand extends UndoableCommand {
    private FlatCalcCostItem item;
    private Double input;
    private Double orignValue;
    private CostTabAuditHelper helper;
    private NormalCalcCostItemAudit orignAudit;
    private CostTab costTab;
    private String code;
    private int itemIndex;
    /**
     * Stays true until the first execute has recorded the code or index; while true, initNewItem
     * does nothing.
     */
    private boolean isFirst = true;
    private Quota quota;


    /**
     * @param flatCalcCostItem
     * @param rateValue
     */
    public ModifyCostTabItemAuditRateCommand(FlatCalcCostItem flatCalcCostItem, Double rateValue) {
        item = flatCalcCostItem;
        costTab = flatCalcCostItem.getOwnerCostTab();
        input = rateValue;
        helper = new CostTabAuditHelper(flatCalcCostItem);
        quota = (Quota) flatCalcCostItem.getOwner().getOwner();
    }

    @Override
    public Result execute() {
        initNewItem();
        if (StringUtil.isStringEmptyOrNull(item.getCode())) {
            // Items without a code are tracked by their position in the table.
            itemIndex = costTab.indexOf(item);
        } else {
            code = item.getCode();
        }
        isFirst = false;
        // The clone for undo comes from this lookup, while the rate is set on the object from
        // getQuotaCalcAuditItem; if this one returns null, orignAudit is not set and undo only
        // removes the entry.
        NormalCalcCostItemAudit auditWithoutNew = helper.getQuotaCalcAuditItemWithoutNew(item.getCode());
        NormalCalcCostItemAudit audit = helper.getQuotaCalcAuditItem(item.getCode());
        // Kept for the description; null when there is no audit.
        orignValue = audit != null ? audit.getAuditRate() : null;
        // input must not be null, because equals is called on it. Equal values, such as 0.5 and
        // 0.5, end in a failure with no change.
        if (audit != null && !input.equals(audit.getAuditRate())) {
            try {
                if (auditWithoutNew != null) {
                    orignAudit = (NormalCalcCostItemAudit) auditWithoutNew.clone();
                }
            } catch (CloneNotSupportedException e) {
                // A failed clone is only printed; the rate is still changed.
                e.printStackTrace();
            }
            audit.setAuditRate(input);
            // Order: recalculate the audit, notify the item or its quota, then send quota-level
            // upward and downward messages.
            calcCalcCostItemAudit(item);
            calcNotify(item);
            quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
            quota.calcAuditNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
            return Result.ok();
        }
        return Result.fail("审前为空或数值未变");
    }

    /**
     * 获取命令的描述
     * @return
     */
    @Override
    public String getDescription() {
        return new StringBuilder("修改费用项【").append(StringUtil.getStringWhetherNull(item.getName()))
                .append("】的审前费率：").append(orignValue).append("->").append(input).toString();
    }

    /**
     * 撤销命令
     * @return
     */
    @Override
    public Result undo() {
        initNewItem();
        QuotaCostTabAudit tabAudit = helper.getTabAudit();
        Map<String, NormalCalcCostItemAudit> auditMap = tabAudit.getAuditMap();
        // Removes the current entry; it is put back only if a clone was taken, so with no clone
        // the item ends with no entry.
        auditMap.remove(item.getCode());
        if (orignAudit != null) {
            auditMap.put(item.getCode(), orignAudit);
        }
        quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        quota.calcAuditNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
        return Result.ok();

    }

    /**
     * 重新计算对应费用体系中的审核对象
     *
     * @param calcItem
     */
    private void calcCalcCostItemAudit(FlatCalcCostItem calcItem) {
        NormalCalcCostItemAudit audit = null;
        if (calcItem.getAudit() == null) {
            if (costTab.getOwner() instanceof Quota) {
                Quota quota = (Quota) costTab.getOwner();
                if (quota.getAudit() instanceof QuotaAudit) {
                    QuotaAudit qAudit = (QuotaAudit) quota.getAudit();
                    audit = qAudit.getTabAudit().getAudit(calcItem.getCode());
                }
            }
        } else {
            if (calcItem.getAudit() instanceof NormalCalcCostItemAudit) {
                audit = (NormalCalcCostItemAudit) calcItem.getAudit();
            }
        }
        if (audit != null) {
            IBaseItem root = calcItem.getRoot();
            if (root instanceof Project) {
                audit.setCalced(false);
                audit.calc(calcItem, ((Project) root).getProjectParam());
            }
        }
    }

    /**
     * 计算后，费用体系内容发生变更，调用刷新通知
     *
     * @param calcItem
     */
    private void calcNotify(FlatCalcCostItem calcItem) {
        if (calcItem.getAudit() == null) {
            if (costTab.getOwner() instanceof Quota) {
                Quota quota = (Quota) calcItem.getOwnerCostTab().getOwner();
                quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
            }
        } else {
            calcItem.calcAuditNotify(calcItem, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    /**
     * After the first execute, the item is found by its saved code. If that lookup returns -1, the
     * saved index is used instead. Example: code found at index 4 gives item 4, and a code not
     * found with saved index 2 gives item 2.
     */
    private void initNewItem() {
        if (!isFirst) {
            int index = costTab.getItemIndexByCode(code);
            if (index != -1) {
                itemIndex = index;
            }
            item = (FlatCalcCostItem) costTab.getItem(itemIndex);
        }
    }
}
