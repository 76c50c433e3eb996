/*
 * A competitive measure item priced by plain price and quantity fields. Its afterCalc override
 * turns them into the total and stores that total under ALL in the result set.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;

/**
 * 模拟清单的可竞争措施清单(KCQD)：单价 × 数量 得合价，汇总到工程的 KCQD
 */
public class SLKCListing extends CostItem {

	/**
	 * 单价
	 */
	private double price;

	/**
	 * 数量
	 */
	private double qty;

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	/**
	 * 所属工程
	 */
	@Override
	public Project getOwner() {
		// Casts the inherited owner, so a ClassCastException results if the owner is not a
		// Project.
		return (Project) super.getOwner();
	}

	/**
	 * 合价 = 单价 × 数量，按工程的合价精度舍入
	 */
	@Override
	protected int afterCalc(IProjectParam projParam) {
		int totalDec = projParam.getPrecision(this, "Total");
		// Example: price 12.5 and qty 3 give 37.5, which is then rounded to totalDec decimal
		// places.
		setTotal(FuncMath.roundFloatTo(price * qty, totalDec));
		getResultValueSet().setValue("ALL", getTotal());
		return 0;
	}
}
