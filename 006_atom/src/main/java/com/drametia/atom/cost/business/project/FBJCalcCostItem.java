/*
 * A cost-tab calculation item that adds a budget expression and a stored budget total, which the
 * owning FBJCostTab evaluates before the normal calculation. Its own afterCalc sets the total to
 * base × rate × the tab's rate coefficient, rounded to a precision obtained from the tab's owner.
 * clone and assign carry the budget fields across copies.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;

/**
 * 分部计算项
 *
 */
public class FBJCalcCostItem extends FlatCalcCostItem {
	
	/**
	 * 预算表达式
	 */
	private Expression budgetExpr = createExpression();
	public Expression getBudget() {
		return budgetExpr;
	}
	public String getBudgetExpression() {
		return budgetExpr.getExpr();
	}
	/**
	 * Replaces the expression object without sending calcNotify, unlike the String overload.
	 */
	public void setBudgetExpression(Expression budgetExpr) {
		this.budgetExpr = budgetExpr;
	}
	public void setBudgetExpression(String expr) {
		// A null or unchanged text is ignored, so no update message is sent; otherwise the text is
		// changed in place and a notification follows.
		if ((expr == null) || (expr.equals(getBudgetExpression()))) {
			return;
		}
		budgetExpr.setExpr(expr);
		calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
	}
	/**
	 * 复价
	 */
	private double budgetTotal;
	/**
	 * Written by FBJCostTab.calcBudgetPrice from the evaluated budget expression.
	 */
	public double getBudgetTotal() {
		return budgetTotal;
	}
	public void setBudgetTotal(double budgetTotal) {
		this.budgetTotal = budgetTotal;
	}
	
	@Override
	protected int afterCalc(IProjectParam projParam) {
		int result = 0;
		try {
			CostTab costTab = getOwnerCostTab();
			if (costTab == null) {
				return result;
			}
			int totalDec = getTotalDec(projParam, costTab);
			Expression base = getBase();
			base.roundCalc(this, -5);
			// For example, a base of 2000, a rate of 0.03 and a rate coefficient of 1.5 give 90,
			// rounded to totalDec.
			double tempTotal = FuncMath.roundFloatTo((base.getValue() * getRate()) * costTab.getRateCoef(), totalDec);
			setTotal(tempTotal);
		} catch (Exception ex) {
			setTotal(0);
			result = 0;
		}
		return result;
	}
	/**
	 * Returns -2 when the owner lacks precision control. Otherwise it asks for the "ZJHZ"
	 * precision, passing whether this item is the tab's sum item.
	 */
	public int getTotalDec(IProjectParam projParam, CostTab costTab) {
		IBaseItem owner = costTab.getOwner();
		if(!(owner instanceof ICostTabPrecisionCtrl)) {
			return -2;
		}
		ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl)owner;
		boolean isSumCode = costTab.isSumItem(this);
		return iPc.getCostTabTotalPrecision(projParam, "ZJHZ", null, isSumCode);
	}
	
	@Override
	protected CalcCostItem createCalcCostItem() {
		return new FBJCalcCostItem();
	}
	
	@Override
	public void assign(IBaseItem src) {
		// Sources of any other type are ignored entirely, including their base fields.
		if (!(src instanceof FBJCalcCostItem)) {
			return;
		}
		FBJCalcCostItem srcItem = (FBJCalcCostItem)src;
		super.assign(srcItem);
		budgetTotal = srcItem.budgetTotal;
		try {
			// If cloning fails, the current expression stays in place.
			budgetExpr = srcItem.budgetExpr.clone();
		} catch (CloneNotSupportedException e) {
		}
	}
	
	@Override
	public FBJCalcCostItem clone() throws CloneNotSupportedException {
		FBJCalcCostItem result = (FBJCalcCostItem)super.clone();
		// The expression is copied so that the clone and the original never share it.
		if (budgetExpr != null) {
			result.budgetExpr = budgetExpr.clone();
		}
		return result;
	}
}
