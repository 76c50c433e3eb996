/*
 * Parent node for day-work charges. Calculation zeroes the total, recalculates each
 * DayWorkCostItem child, adds its total, and publishes the sum under fee tag JRG. The sum is not
 * rounded here; each child rounds its own total.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;

/**
 * 计日工父节点
 * 
 */
public class DayWorkCost extends CostDetail {

	/**
	 * serial id
	 */
	private static final long serialVersionUID = 1362189577210119316L;

	private static String[][] DEFALUT_DAYWORK = { { "一", "人工" }, { "二", "材料" }, { "三", "施工机械" } };

	private static int DEFAULT_DAYWORK_COUNT = 3;

	@Override
	protected void beforeCalc(IProjectParam projParam) {
		setTotal(0);
	}

	public DayWorkCost() {
		super();
		setName("计日工");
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
				for (BaseItem item : this.getChildren()) {
					if (item instanceof DayWorkCostItem) {
						DayWorkCostItem costItem = (DayWorkCostItem) item;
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

	/**
	 * 初始化默认的计日工子项
	 */
	public void initDefaultData() {
		// Existing children are kept, so calling this twice leaves six default items; each child
		// takes its code and name from DEFALUT_DAYWORK and starts expanded.
		for (int i = 0; i < DEFAULT_DAYWORK_COUNT; i++) {
			DayWorkCostItem item = new DayWorkCostItem();
			item.setCode(DEFALUT_DAYWORK[i][0]);
			item.setName(DEFALUT_DAYWORK[i][1]);
			item.expand(true);
			this.add(item);
		}
	}

	@Override
	public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
		valueSet.add(getFeeTag(), getTotal());
	}

	@Override
	public String getFeeTag() {
		return "JRG";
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
