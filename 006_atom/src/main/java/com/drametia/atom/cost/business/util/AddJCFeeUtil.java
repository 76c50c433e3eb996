/*
 * Adds two price-difference fee rows to a cost table unless a row with the same code is already
 * there, so calling addJCFees again adds nothing new.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;

public class AddJCFeeUtil {
	
	public static void addJCFees(CostTab costTab){
		addFee(costTab, "人工价差", "RGJCHZ", "RGJCHJ");
		addFee(costTab, "材料价差", "CLJCHZ", "CLJCHJ");		
		
	}
	
	public static void addFee(CostTab costTab, String name, String code, String baseExpr){
		CalcCostItem cItem = getCostTabItemByCode(costTab, code);
		if (cItem != null) {
			return;
		}
		doAddFee(costTab, name, code, baseExpr);
	}
	
	private static CalcCostItem getCostTabItemByCode(CostTab costTab, String code) {
		if (costTab == null || costTab.subSize() == 0) {
			return null;
		}
		
		for (BaseItem item : costTab.getChildren()) {			
			if (item instanceof CalcCostItem) {
				CalcCostItem cItem = (CalcCostItem)item;
				// Codes match ignoring case, and only direct children that are CalcCostItem are
				// checked.
				if (code.equalsIgnoreCase(cItem.getCode())) {
					return cItem;
				}
			}
		}
		return null;
	}
	
	private static CalcCostItem doAddFee(CostTab costTab, String name,String code, String baseExpr) {
		CalcCostItem cItem = costTab.createCalcCostItem();
		cItem.setCode(code);
		cItem.setName(name);
		cItem.setUnits("");
		// New rows start at a rate of 100 for both default and current rate, with the given base
		// expression, at level 1.
		cItem.setDefaultRate(100);
		cItem.setRate(100);
		cItem.setBaseExpression(baseExpr);
		((FlatCalcCostItem)cItem).setLevel(1);
		costTab.add(cItem);		
		return cItem;
	}

}
