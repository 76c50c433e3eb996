/*
 * Day-work entry that is either a leaf with its own quantity and unit price or a group of nested
 * DayWorkCostItem entries. A leaf's total is price times quantity, and a group's total is the sum
 * of its children, recalculated recursively. Both are rounded to the project's precision for
 * FY.QT, or to -2 when no project parameters are given.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class DayWorkCostItem extends CostDetailItem {

	private static final long serialVersionUID = -7050133347680251993L;

	private static final int DEFAULT_DAYWORK_PRECISION = -6;

	private double qty;

	private double price;

	private String unit;

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	protected void beforeCalc(IProjectParam projParam) {
		// 设置为0开始计算
		setTotal(0);
	}

	@Override
	protected int afterCalc(IProjectParam projParam) {
		return 0;
	}

	@Override
	protected int calcing(IProjectParam projParam) {
		int result = 0;
		// 无参数时取默认精度-2
		int totleDec = (projParam == null ? -2 : projParam.getPrecision("FY.QT"));
		try {
			if (this.hasChildren()) {
				for (BaseItem item : this.getChildren()) {
					if (item instanceof DayWorkCostItem) {
						DayWorkCostItem costItem = (DayWorkCostItem) item;
						costItem.calc(projParam);
						setTotal(getTotal() + costItem.getTotal());
					}
				}
				// Rounding happens once after summing, so a group total is the rounded sum of
				// child totals that were already rounded.
				this.setTotal(FuncMath.roundFloatTo(getTotal(), totleDec));
				return result;
			} else {
				// Example: price 120 and quantity 2.5 give 300 before rounding.
				setTotal(FuncMath.roundFloatTo(price * qty, totleDec));
			}
		} catch (Exception e) {
			result = 0;
		}

		return result;
	}

	public DayWorkCostItem() {
		super();
	}

	public double getQty() {
		// Groups report 0 here; a quantity stored before children were added is kept but hidden.
		return (!this.hasChildren() ? qty : 0);
	}

	public void setQty(double qty) {
		// Groups ignore new quantities; for a leaf the value is rounded with precision -6, then an
		// upward message asks parents to recompute.
		if (!this.hasChildren() && this.qty != qty) {
			this.qty = FuncMath.roundFloatTo(qty, DEFAULT_DAYWORK_PRECISION);
			calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	public double getPrice() {
		return (!this.hasChildren() ? price : 0);
	}

	public void setPrice(double price) {
		if (!this.hasChildren() && this.price != price) {
			this.price = FuncMath.roundFloatTo(price, DEFAULT_DAYWORK_PRECISION);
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
	@Override
	public void assign(IBaseItem src) {
		// A source of any other type leaves this item untouched, inherited fields included.
		if(!(src instanceof DayWorkCostItem)) {
			return ;
		}
		super.assign(src);
		
		DayWorkCostItem item = (DayWorkCostItem)src;
		this.qty = item.qty;
		this.price = item.price;
		this.unit =item.unit;
	}
	/**
	 * 判断给定的对象与当前对象是否为相同clause
	 *
	 * @param dctItem
	 * @return
	 */
	public boolean isSameItem(DayWorkCostItem dctItem) {
		// Price comes from getPrice, so two groups both compare as 0 on it; quantity is not
		// compared.
		if (StringUtil.sameStr(this.getName(), dctItem.getName()) 
				&& StringUtil.sameStr(this.getUnit(), dctItem.getUnit()) 
				&& NumberUtil.sameDouble(this.getPrice(), dctItem.getPrice()) 
				) {
			return true;
		}

		return false;
	}
	
}
