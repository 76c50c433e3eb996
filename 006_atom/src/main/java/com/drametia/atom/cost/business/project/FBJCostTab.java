/*
 * A cost table for the FBJ calculation items. Each calcing pass first evaluates every
 * FBJCalcCostItem's budget expression and records the sum item's budget total under FBJYSJHJ. It
 * then calculates the items in sorted order, stores each coded item's total in the result value
 * set, and takes the table total from the sum code. addToSummary exports rounded values, and the
 * variable K resolves to kValue scaled by the rate coefficient.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分部-------费用构成
 *
 */
public class FBJCostTab extends FlatCostTab {
	
	/**
	 * 扣率
	 */
	private double kValue;
	public double getKValue() {
		return kValue;
	}
	public void setKValue(double kValue) {
		this.kValue = kValue;
	}
	
	/**
	 * 复价
	 * @param calcItems
	 */
	private void calcBudgetPrice(IProjectParam projParam, List<CalcCostItem> calcItems) {
		// If several items are sum items the last one wins; with none, FBJYSJHJ is set to 0.
		FBJCalcCostItem sumItem = null;
		for (CalcCostItem item : calcItems) {
			if (!(item instanceof FBJCalcCostItem)) {
				continue;
			}
			FBJCalcCostItem fbjItem = (FBJCalcCostItem)item;
			Expression budgetExpr = fbjItem.getBudget();
			budgetExpr.setCalced(false);
			budgetExpr.roundCalc(fbjItem, fbjItem.getTotalDec(projParam,this));
			fbjItem.setBudgetTotal(budgetExpr.getValue());
			if (isSumItem(fbjItem)) {
				sumItem = fbjItem;
			}
		}
		getResultValueSet().add("FBJYSJHJ", (sumItem == null) ? 0 : sumItem.getBudgetTotal());
	}
	
	@Override
	protected int calcing(IProjectParam projParam) {
		// An empty table returns without changing its total or its result values.
		if (subSize() <= 0) {
			return 0;
		}
		List<CalcCostItem> calcItems = new ArrayList<CalcCostItem>();
		collectCalcItemUnderTab(this, calcItems);
		// Budgets are evaluated before sortForCalc and before any item.calc in this pass.
		calcBudgetPrice(projParam, calcItems);
		sortForCalc(calcItems);
		setInCalc(true);
		ValueSet vs = getResultValueSet();
		for (CalcCostItem item : calcItems) {
			item.calc(projParam);
			String cCode = item.getCode();
			// Items without a code are still calculated, but their totals are not stored in the
			// value set.
			if (StringUtil.isStringEmptyOrNull(cCode)) {
				continue;
			}
			vs.add(cCode, item.getTotal());
		}
		// The table total is whatever the value set holds under the sum code.
		setTotal(ValueSetUtil.getValue(getSumCode(), vs));
		calcItems = null;
		setInCalc(false);
		return 0;
	}
	
	/**
	 * 加汇总
	 * @param valueSet
	 * @param projectParam
	 */
	@Override
	public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
		// All exported values use the owner's "Total" precision. FBJYSJHJ is added only when
		// calcBudgetPrice has stored it in the result set.
		int totalDec = projectParam.getPrecision(getOwner(), "Total");
		valueSet.add("FBJHJ", FuncMath.roundFloatTo(getTotal(), totalDec));
		Double fbysj = getResultValueSet().getValue("FBJYSJHJ");
		if (fbysj != null) {
			valueSet.add("FBJYSJHJ", FuncMath.roundFloatTo(fbysj, totalDec));
		}
		   
		// Unlike FBJYSJHJ, this entry is added without a null check.
		valueSet.add("FBJAQWMSGF", FuncMath.roundFloatTo(ValueSetUtil.getValue("FBJAQWMSGF", getResultValueSet()), totalDec));
	}
	
	@Override
	public Double getValueByName(String name) {
		// For example, a kValue of 0.9 with a rate coefficient of 1.2 gives K = 1.08.
		if ("K".equals(name)) {
			return kValue * getRateCoef();
		}
		return super.getValueByName(name);
	}
	
	@Override
	public CalcCostItem createCalcCostItem() {
		return new FBJCalcCostItem();
	}
	
	@Override
	public void assign(IBaseItem src) {
		// Sources of any other type are ignored; kValue is copied after the base fields.
		if (!(src instanceof FBJCostTab)) {
			return;
		}
		super.assign(src);
		FBJCostTab costTab = (FBJCostTab)src;
		kValue = costTab.kValue;
	}
}
