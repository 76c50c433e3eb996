/*
 * A provisional-sum category that totals its ZYGCZGCostItem children, rounds the sum with the
 * items' own precision and publishes it under the fee tag ZYGCZGJ. Each child's amount is entered
 * directly, so calcing only sums.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.CostAuditManager;

/**
 * 专业工程暂估价类目数据类。
 */
public class ZYGCZGCost extends CostDetail {

	@Override
	protected void beforeCalc(IProjectParam projParam) {
		// Clears the total so a childless category ends at 0.
		this.setTotal(0D);
	}
	
	public ZYGCZGCost(){
		this.setName("专业工程暂估价");
		expanded = true;
	}

	@Override
	protected int calcing(IProjectParam projParam) {
		int result = 0;
		try {
			if (this.hasChildren()) {
				double tmp = 0;
				for (BaseItem item : this.getChildren()) {
					// Children of other types are skipped and add nothing.
					if (item instanceof ZYGCZGCostItem) {
						ZYGCZGCostItem zgItem = (ZYGCZGCostItem) item;
						zgItem.calc(projParam);
						tmp += zgItem.getTotal();
					}
				}
				// Rounded with the same precision argument, -2, that ZYGCZGCostItem applies to
				// each total.
				this.setTotal(FuncMath.roundFloatTo(tmp, -2));
				return result;
			} else {
				return result;
			}
		} catch (Exception e) {
			return result;
		}
	}

	@Override
	protected int afterCalc(IProjectParam projParam) {
		return 0;
	}
	
	@Override
	public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
		valueSet.add(this.getFeeTag(), this.getTotal());
	}

	@Override
	public String getFeeTag() {
		return "ZYGCZGJ";
	}
	
	@Override
	public void calcAuditNotify(Object src, IMessage.MsgType msg) {
        if (this.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(this, false);
        }
        super.calcAuditNotify(src, msg);
	}
}
