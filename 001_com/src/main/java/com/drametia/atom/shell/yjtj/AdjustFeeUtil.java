/*
 * Splits a fee amount across the SpecListing children of a cost item, for the calc item with a
 * given name. Each listing's base value comes from its CS step cost or its ZJHZ cost tab. The
 * amount is shared in proportion to those base values, or evenly when their total is zero. Every
 * share but the last is rounded, and the last listing takes whatever is left, so the shares always
 * add up to the amount exactly.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdjustFeeUtil {
	
	/**
	 * Precision passed to FuncMath.roundFloatTo for every share except the last.
	 */
	public static int PRICE_DEC = -3;
	
	/**
	 * Returns null when the cost item has no SpecListing children; otherwise returns a map from
	 * each listing to its share of value.
	 */
	public static Map<SpecListing, Double> adjustValueByName(CostItem costItem, String name, double value) {
		List<SpecListing> adjustItems = getAdjustItems(costItem);
		if(CollectionUtil.isEmpty(adjustItems)) return null;
		Map<SpecListing, Double> adjustBaseValue = new HashMap<SpecListing, Double>();
		double total = getBaseExprTotal(adjustItems, name, adjustBaseValue);
		double adjustValue = 0;
		Map<SpecListing, Double> valueMap = new HashMap<SpecListing, Double>();
		// Even split, for example 90 over three listings gives 30 and 30, then 90 - 60 = 30 for
		// the last listing; any rounding loss lands on the last one.
		if(NumberUtil.doubleIsZero(total)) {//没有基础值的情况
			double control = FuncMath.roundFloatTo(value / adjustItems.size(), PRICE_DEC);
			for(int i=0;i<adjustItems.size();i++) {
				SpecListing controlItem = adjustItems.get(i);
				if(i == (adjustItems.size() - 1)) {
					valueMap.put(controlItem, value - adjustValue);
				}else {
					adjustValue += control;
					valueMap.put(controlItem, control);
				}
			}
			return valueMap;
		}else {//有基础值的情况
			// Drops listings with a missing or zero base value, so the last remaining listing has
			// a real base. If every listing drops out, an empty map is returned.
			removeZeroItems(adjustItems, adjustBaseValue, name);
			for(int i=0;i<adjustItems.size();i++) {
				SpecListing controlItem = adjustItems.get(i);
				if(i == (adjustItems.size() - 1)) {
					valueMap.put(controlItem, value - adjustValue);
				}else {
					Double baseValue = adjustBaseValue.get(controlItem);
					if(baseValue != null) {
						// Proportional share, for example bases of 200 and 600 (total 800) with a
						// value of 40 give 200 / 800 * 40 = 10 here, and 40 - 10 = 30 for the last
						// listing.
						double control = FuncMath.roundFloatTo(baseValue / total * value, PRICE_DEC);
						adjustValue += control;
						valueMap.put(controlItem, control);
					}
				}
			}
			return valueMap;
		}
	}
	
	/**
	 * Uses the iterator's remove so that entries can be dropped while the list is being walked.
	 */
	private static void removeZeroItems(List<SpecListing> adjustItems, Map<SpecListing,Double> adjustBaseValue,String name) {
		Iterator<SpecListing> iterator = adjustItems.iterator();
		while(iterator.hasNext()) {
			SpecListing adjustControl = iterator.next();
			Double baseValue = adjustBaseValue.get(adjustControl);
			if(baseValue == null) {
				iterator.remove();
				continue;
			}
			if(NumberUtil.doubleIsZero(baseValue)) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Fills adjustBaseValue as a side effect. If both the CS step cost and the ZJHZ tab match,
	 * the ZJHZ value replaces the CS value in both the total and the map.
	 */
	private static double getBaseExprTotal(List<SpecListing> adjustItems, String name, Map<SpecListing,Double> adjustBaseValue) {
		if(CollectionUtil.isEmpty(adjustItems)) {
			return 0;
		}
		double total = 0;
		for(SpecListing specListing : adjustItems) {
			// A listing whose CS object is not a StepCost, and which has no matching item in
			// either tab, gets no map entry and adds nothing to the total.
			IScript object = specListing.getObjectByName("CS");
			if(object instanceof StepCost) {
				CostTab costTab = ((StepCost)object).getCostTab();
				CalcCostItem calcItem = getCalcItemByName(costTab, name);
				if(calcItem != null) {
					total += calcItem.getBaseValue();
					adjustBaseValue.put(specListing, calcItem.getBaseValue());
				}
			}
			CostTab costTab = specListing.getCostTabByCode("ZJHZ");
			CalcCostItem calcItem = getCalcItemByName(costTab, name);
			if(calcItem != null) {
				total += calcItem.getBaseValue();
				Double previous = adjustBaseValue.put(specListing, calcItem.getBaseValue());
				if(previous != null) {
					total -= previous;
				}
			}
		}
		return total;
	}

	/**
	 * Searches only the tab's direct children and returns the first CalcCostItem whose name
	 * matches, or null if there is none.
	 */
	private static CalcCostItem getCalcItemByName(CostTab costTab,String name) {
		if(costTab.hasChildren()) {
			List<BaseItem> children = costTab.getChildren();
			for(BaseItem baseItem: children) {
				if(baseItem instanceof CalcCostItem) {
					CalcCostItem item = (CalcCostItem)baseItem;
					if(StringUtil.sameStr(name, item.getName())) {
						return item;
					}
				}
			}
			return null;
		}else {
			return null;
		}
	}
	
	private static List<SpecListing> getAdjustItems(CostItem costItem){
		return costItem.getChildrenByClass(SpecListing.class);
	}
}
