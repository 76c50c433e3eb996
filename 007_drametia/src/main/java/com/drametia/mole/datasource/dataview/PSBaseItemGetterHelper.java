/*
 * Computes progress/settlement values for data-item rows. getSummFieldValue handles derived totals
 * and ratios on CostItem rows. getPSFieldValue reads values stored under a prefixed key made of
 * the HT, PS or AT prefix, the separator and a property name. Both return null for fields they do
 * not own, which lets the data viewer go on to ordinary property lookup.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.basic.ui.grid.dataviewer.IDataViewer;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.support.tools.NumberUtil;

/**
 * 进度/结算数据项取值：累计值（sumTotal、UF_TOTAL、sumRatio、措施清单累计）与按“前缀_属性”保存的
 * 合同（HT）、进度（PS）、审核（AT）值。
 */
public class PSBaseItemGetterHelper {

	private PSBaseItemGetterHelper() {
	}

	/**
	 * 累计字段的值：sumTotal 进度/结算总价，UF_TOTAL 未完成总价，sumRatio 累计完成比例（%），
	 * RATIO 本期比例（%），sumQty 累计工程量，
	 * 措施项的 CSQD 累计（CSQD_SUMTOTAL、CSQD_UFTOTAL）
	 * 
	 * @return 不是累计字段或数据项不适用时为 null
	 */
	public static Double getSummFieldValue(IDataViewer viewer, Object obj, String fieldName) {
		// Rows that are not CostItem never have summary fields.
		if (!(obj instanceof CostItem) || fieldName == null) {
			return null;
		}
		CostItem item = (CostItem) obj;
		if ("sumTotal".equals(fieldName)) {
			return PSConstantUtil.getSumTotal(item);
		}
		if ("UF_TOTAL".equals(fieldName)) {
			return PSConstantUtil.getUFTotal(item);
		}
		if ("sumRatio".equals(fieldName)) {
			// With contract total HT_TOTAL 200 and sumTotal 50, sumRatio is 50 * 100 / 200 = 25.0,
			// rounded to 2 places. A zero contract total gives 0 instead of dividing by zero.
			double htTotal = getKeyValue(item,
					PSConstantUtil.CONTRACT_PREFIX + PSConstantUtil.KEY_SPLIT + PSConstantUtil.PROP_TOTAL);
			if (NumberUtil.doubleIsZero(htTotal)) {
				return 0d;
			}
			return FuncMath.roundFloatTo(PSConstantUtil.getSumTotal(item) * 100d / htTotal, 2);
		}
		// && binds tighter than ||. RATIO therefore applies to any CostItem, while sumQty applies
		// only to IFormulaProvider items, which getCurrentFieldValue relies on for its cast.
		if ("RATIO".equals(fieldName) || "sumQty".equals(fieldName) && item instanceof IFormulaProvider) {
			return getCurrentFieldValue(item, fieldName);
		}
		// The CSQD accumulated fields exist only for measure items (StepCost). The suffix check
		// runs after the two fixed names, so it catches any other prefix carrying the CSQD total
		// property.
		if (item instanceof StepCost) {
			if ("CSQD_SUMTOTAL".equals(fieldName)) {
				return PSConstantUtil.getCSQDSumTotal((StepCost) item);
			}
			if ("CSQD_UFTOTAL".equals(fieldName)) {
				return PSConstantUtil.getCSQDUFTotal((StepCost) item);
			}
			if (fieldName.endsWith(PSConstantUtil.KEY_SPLIT + PSConstantUtil.PROP_CSQDTOTAL)) {
				return PSConstantUtil.getCSQDTotal((StepCost) item, fieldName);
			}
		}
		return null;
	}

	/**
	 * 本期比例（%）：本期合价占合同合价的比例；累计工程量：本期工程量加以前各期完成的工程量（PS_QTY）
	 */
	private static Double getCurrentFieldValue(CostItem item, String fieldName) {
		if ("sumQty".equals(fieldName)) {
			// A current quantity of 10 plus 5.5 stored under PS_QTY gives 15.5. Rounding to 7
			// places removes only the floating-point noise of the addition.
			double sumQty = ((IFormulaProvider) item).getQty()
					+ PSConstantUtil.getDoubleValue(item, PSConstantUtil.PROGRESS_PREFIX, PSConstantUtil.PROP_QTY);
			// 只去掉两数相加的浮点误差，不改变工程量的精度
			return FuncMath.roundFloatTo(sumQty, 7);
		}
		// RATIO is the current total * 100 / the contract total, rounded to 2 places; a current
		// total of 30 on a contract total of 120 gives 25.0.
		double htTotal = getKeyValue(item,
				PSConstantUtil.CONTRACT_PREFIX + PSConstantUtil.KEY_SPLIT + PSConstantUtil.PROP_TOTAL);
		if (NumberUtil.doubleIsZero(htTotal)) {
			return 0d;
		}
		return FuncMath.roundFloatTo(item.getTotal() * 100d / htTotal, 2);
	}

	/**
	 * 按“前缀_属性”保存的进度/结算值（如 HT_TOTAL、PS_QTY、AT_PRICE）：名称、表达式为文本，其余为数值；
	 * 费用表的合价按表汇总
	 * 
	 * @return 不是进度/结算字段时为 null
	 */
	public static Object getPSFieldValue(IDataViewer viewer, BaseItem item, String fieldName) {
		if (item == null || fieldName == null) {
			return null;
		}
		String prefix = PSConstantUtil.getPrefix(fieldName);
		String prop = PSConstantUtil.getProp(fieldName);
		// If the prefix equals the whole field name, there was no separator. Only the contract,
		// progress and audit prefixes count; any other prefix returns null.
		if (prefix == null || prefix.equals(fieldName) || !isPSPrefix(prefix)) {
			return null;
		}
		if (PSConstantUtil.PROP_NAME.equals(prop) || PSConstantUtil.PROP_EXPR.equals(prop)) {
			return PSConstantUtil.getStringValue(item, prefix, prop);
		}
		// On a cost table, a total field is summed through getCostTabTotal using the full field
		// name. All other properties read the value stored on the item.
		if (item instanceof CostTab && PSConstantUtil.PROP_TOTAL.equals(prop)) {
			return PSConstantUtil.getCostTabTotal((CostTab) item, fieldName);
		}
		return PSConstantUtil.getDoubleValue(item, prefix, prop);
	}

	private static boolean isPSPrefix(String prefix) {
		return PSConstantUtil.CONTRACT_PREFIX.equals(prefix) || PSConstantUtil.PROGRESS_PREFIX.equals(prefix)
				|| PSConstantUtil.AUDIT_PRFIX.equals(prefix);
	}

	/**
	 * Cost tables sum the key across the table; other items read their own stored value for the
	 * key.
	 */
	private static double getKeyValue(CostItem item, String key) {
		if (item instanceof CostTab) {
			return PSConstantUtil.getCostTabTotal((CostTab) item, key);
		}
		return PSConstantUtil.getDoubleValue(item, key);
	}
}
