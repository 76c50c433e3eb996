/*
 * Parent cost node for contractor service charges, whose total is rebuilt on each calculation as
 * the sum of its ContractorCostItem children. Calculation zeroes the total, then recalculates each
 * such child and adds its total; children of other types are ignored. The result is published to
 * the summary under the node's fee tag. createDefaultItems replaces all children with a fixed pair
 * of items.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;

/**
 * 总成本服务费
 */
public class ContractorCost extends CostDetail {

    private static final long serialVersionUID = 4135511196543061583L;

    public static final String DEFAULT_CONSTRACTOR_JGCLF = "甲供材料";

    public static final String[] DEFAULT_CONSTRACTOR_ITEM = {"发包人发包专业工程", DEFAULT_CONSTRACTOR_JGCLF};

    public ContractorCost() {
        super();
        setName("总成本服务费");
        expanded = true;
    }

    @Override
    protected void beforeCalc(IProjectParam projParam) {
        setTotal(0);
    }

    @Override
    protected int afterCalc(IProjectParam projParam) {
        return 0;
    }

    @Override
    protected int calcing(IProjectParam projParam) {
        int result = 0;
        try {
            if (this.hasChildren()) {
                for (BaseItem item : this.getChildren()) {
                    if (item instanceof ContractorCostItem) {
                        ContractorCostItem costItem = (ContractorCostItem) item;
                        costItem.calc(projParam);
                        setTotal(getTotal() + costItem.getTotal());
                    }
                }

                return result;
            }
        } catch (Exception e) {
            result = 0;
        }

        return result;
    }

    public void createDefaultItems() {
        this.clear();

        for (int i = 0; i < DEFAULT_CONSTRACTOR_ITEM.length; i++) {
            ContractorCostItem costItem = new ContractorCostItem();
            // Codes start at 1, so the two defaults get "1" and "2".
            costItem.setCode(String.valueOf(i + 1));
            costItem.setName(DEFAULT_CONSTRACTOR_ITEM[i]);

            // The item with this name gets a default rate of 0.005 and a remark, and
            // ContractorCostItem checks for the same name when it derives its base value.
            if (DEFAULT_CONSTRACTOR_JGCLF.equals(DEFAULT_CONSTRACTOR_ITEM[i])) {
                costItem.setRate(0.005);
                costItem.setRemark("0.5%～1%(闽建筑[2009]18号)");
            }

            this.add(costItem);
        }
    }

    @Override
    public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
        valueSet.add(getFeeTag(), getTotal());
    }

    @Override
    public void calcNotify(Object src, IMessage.MsgType msg) {
        super.calcNotify(src, msg);

        // After the inherited handling, an upward message is sent again from this node as a
        // downward message.
        if (msg == IMessage.MsgType.UPMSG_TYPE) {
            this.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
        }
    }

    @Override
    public String getFeeTag() {
        return "ZCBFWF";
    }

    @Override
    public void calcAuditNotify(Object src, IMessage.MsgType msg) {
        // 检查是否建立审核模型
        if (this.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(this, false);
        }

        super.calcAuditNotify(src, msg);
    }

}
