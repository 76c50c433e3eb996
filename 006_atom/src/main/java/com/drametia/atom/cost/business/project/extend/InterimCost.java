/*
 * Parent node for provisional sums. Calculation recalculates each InterimCostItem child, adds up
 * their totals, rounds the sum with precision -2 and publishes it under fee tag ZLJE. Children of
 * other types are ignored.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.CostAuditManager;

/**
 * 暂列金额父节点
 * 
 */
public class InterimCost extends CostDetail {
	/**
	 * serial id
	 */
	private static final long serialVersionUID = 7561528624894798932L;

	@Override
	protected void beforeCalc(IProjectParam projParam) {
		setTotal(0);
	}

	public InterimCost() {
		super();
		setName("暂列金额");
		expanded = true;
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
				double tmp = 0;
				for (BaseItem item : this.getChildren()) {
					if (item instanceof InterimCostItem) {
						InterimCostItem interItem = (InterimCostItem) item;
						interItem.calc(projParam);
						tmp += interItem.getTotal();
					}
				}

				// Unlike the day-work and contractor parents, this node rounds its own sum with
				// precision -2, once all children are added.
				setTotal(FuncMath.roundFloatTo(tmp, -2));
				return result;
			}
		} catch (Exception e) {
			result = 0;
		}

		return result;
	}

	@Override
	public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
		valueSet.add(getFeeTag(), getTotal());
	}

	@Override
	public String getFeeTag() {
		return "ZLJE";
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
