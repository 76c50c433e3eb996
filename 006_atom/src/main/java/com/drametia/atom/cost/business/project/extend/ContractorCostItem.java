/*
 * Single contractor service charge whose total is rate times a base value, both held on the item.
 * The work happens in afterCalc while calcing does nothing. For the item whose name equals
 * DEFAULT_CONSTRACTOR_JGCLF, the base value is first read from the cost item that owns the
 * enclosing CostTab. The setters round their input and send an upward message so parents
 * recompute.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class ContractorCostItem extends CostDetailItem {
    private static final int DEFAULT_CONTRACTOR_PRECISION = -2;

    private static final int DEFAULT_CONTRACTOR_RATE = 5;

    public static final String DEFAULT_CONSTRACTOR_JGCLF = "甲供材料";

    /**
     * serial id
     */
    private static final long serialVersionUID = -9108737027224494726L;

    private double rate;

    private double value;

    private String serviceInfo;

    @Override
    protected void beforeCalc(IProjectParam projParam) {
        setTotal(0);
    }

    @Override
    protected int afterCalc(IProjectParam projParam) {
        if (DEFAULT_CONSTRACTOR_JGCLF.equals(this.getName()) && getOwner() instanceof CostTab && ((CostTab) getOwner()).getOwner() instanceof CostItem) {
            CostItem owner = (CostItem) ((CostTab) getOwner()).getOwner();
            Double jgclf = 0D;

            // The owner's JGSUM value is used when its result set holds one; otherwise JG is read,
            // and a missing value counts as 0.
            if (owner.getResultValueSet().contains("JGSUM")) {
                jgclf = owner.getValueByName("JGSUM");
            } else {
                jgclf = owner.getValueByName("JG");
            }

            // For this item the base value is overwritten on every calculation, so a value entered
            // through setValue lasts only until the next calc.
            this.value = (jgclf == null ? 0 : FuncMath.roundFloatTo(jgclf, DEFAULT_CONTRACTOR_PRECISION));
        }

        // Example: rate 0.005 and value 200000 give 1000 before rounding with precision -2.
        setTotal(FuncMath.roundFloatTo(rate * this.value, DEFAULT_CONTRACTOR_PRECISION));

        return 0;
    }

    @Override
    protected int calcing(IProjectParam projParam) {
        return 0;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        if (this.rate != rate) {
            // The constant DEFAULT_CONTRACTOR_RATE serves here as the rounding precision.
            this.rate = FuncMath.roundFloatTo(rate, DEFAULT_CONTRACTOR_RATE);
            calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        if (this.value != value) {
            this.value = FuncMath.roundFloatTo(value, DEFAULT_CONTRACTOR_PRECISION);
            calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    public String getServiceInfo() {
        return serviceInfo;
    }

    public void setServiceInfo(String serviceInfo) {
        this.serviceInfo = serviceInfo;

    }

    @Override
    public void calcAuditNotify(Object src, IMessage.MsgType msg) {
        // 检查是否建立审核模型
        if (this.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(this, false);
        }

        super.calcAuditNotify(src, msg);
    }

    /**
     * 判断给定的对象与当前对象是否为相同clause
     *
     * @param dctItem
     * @return
     */
    public boolean isSameItem(ContractorCostItem dctItem) {
        // Value and total are not compared, so two items with equal name, service info, rate and
        // remark match even when their amounts differ.
        if (StringUtil.sameStr(this.getName(), dctItem.getName()) && StringUtil.sameStr(this.getServiceInfo(), dctItem.getServiceInfo()) && NumberUtil.sameDouble(this.getRate(), dctItem.getRate()) && StringUtil.sameStr(this.getRemark(), dctItem.getRemark())) {
            return true;
        }

        return false;
    }
}
