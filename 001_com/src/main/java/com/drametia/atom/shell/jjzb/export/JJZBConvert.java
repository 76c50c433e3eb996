/*
 * Numeric helpers shared by the XML export converters: summing tagged values over cost items,
 * zero-guarded division, ratio subtraction and two-decimal formatting, plus the context object
 * each converter receives and shares with the others.
 */
package com.drametia.atom.shell.jjzb.export;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.basic.config.persistent.CommonConvert;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.List;

public class JJZBConvert extends CommonConvert {

	/**
	 * Shared with the sibling converters created alongside this one, so area and total set on it
	 * by one converter are read by the others.
	 */
	protected JJZBConvertContext context = null;

	public JJZBConvert(JJZBConvertContext context) {
		this.context = context;
	}
	
	/**
	 * Subtracts every numeric string from totalRatio and clamps the result at 0, skipping
	 * non-numeric entries; e.g. 25 minus "10.00", "8.00" and "9.50" gives 0 rather than -2.5.
	 */
	protected double calcQTRatio(double totalRatio, String ... calcValue) {
		double result = totalRatio;
		if (CollectionUtil.isEmpty(calcValue)) return result;
		for (String value : calcValue) {
			if (NumberUtil.isDouble(value)) {
				result = result - Double.valueOf(value);
			}
		}
		if (result < 0) result = 0;
		return result;
	}
	
	//计算项目是否包含标签
	protected boolean containTag(CostItem costItem, String tag) {
		ValueSet resultValueSet = costItem.getResultValueSet();
		return resultValueSet == null ? false : resultValueSet.contains(tag);
	}
	
	/**
	 * Null values are skipped, so an empty list or a tag found on no item gives 0.
	 */
	protected double getValueByName(List<CostItem> costItems, String tag) {
		if (CollectionUtil.isEmpty(costItems)) return 0;
		double result = 0;
		for (CostItem costItem : costItems) {
			Double valueByName = costItem.getValueByName(tag);
			if (valueByName != null) result += valueByName;
		}
		
		return result;
	}

	
	protected double divNum(double total, double div) {
		// Returns 0 instead of dividing when NumberUtil treats the divisor as zero.
		if (NumberUtil.doubleIsZero(div)) return 0;
		return total/div;
	}
	
	protected String formatNum(double costItemTotal) {
		return FormatUtil.formatDecimal(FuncMath.roundFloatTo(costItemTotal, 2),2);
	}
	
}
