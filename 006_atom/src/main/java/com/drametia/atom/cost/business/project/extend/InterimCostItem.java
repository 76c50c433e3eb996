/*
 * Provisional sum entry whose total is entered directly rather than computed, since calc only
 * marks the item as calculated. Setting a different total rounds it with precision -2 and sends an
 * upward message so parents recompute.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.support.tools.StringUtil;

/**
 * 暂列项目项
 * 
 */
public class InterimCostItem extends CostDetailItem {
	private static final int DEFAULT_INTERIM_PRECISION = -2;

	private static final long serialVersionUID = -5438891431906647512L;

	private String unit;

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public int calc(IProjectParam projParam) {
		setCalced(true);

		return 0;
	}

	@Override
	public void setTotal(double total) {
		if (this.getTotal() != total) {
			total = FuncMath.roundFloatTo(total, DEFAULT_INTERIM_PRECISION);
			super.setTotal(total);
			calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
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
	public boolean isSameItem(InterimCostItem dctItem) {
		// Total is not compared, so entries with equal name, unit and remark match whatever their
		// amounts.
		if (StringUtil.sameStr(this.getName(), dctItem.getName()) && StringUtil.sameStr(this.getUnit(), dctItem.getUnit()) && StringUtil.sameStr(this.getRemark(), dctItem.getRemark())) {
			return true;
		}

		return false;
	}
}
