/*
 * Supplies the grid text for rule rows when fee rates are set in a batch. For range rules and
 * other rules it answers the "text" and "rate" fields itself and passes every other field, and
 * every other object, to the base viewer. The rate is shown as the ratio of the rule's value to
 * its default value.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.atom.core.costlib.rule.RangeRule;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 设费率-属性显示
 */
public class SetFeeRateDataViewer extends EasyDataViewer {

    /**
     * Field key for the label column, checked in both rule branches.
     */
    private static final String CODE_AND_NAME = "text";

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// Range rules have their own branch: it prefixes the text with the area range and can also
		// read a coefficient out of a formula value.
		if (obj instanceof RangeRule) {
			RangeRule rule = (RangeRule) obj;
			if (CODE_AND_NAME.equals(fieldName)) {
				return new StringBuilder("发包面积范围:").append(rule.getText()).toString();
				
			} else if ("rate".equals(fieldName)) {
				// A rule with more than one branch has no single ratio, so the row shows the batch
				// label instead.
				if (rule.branchSize() > 1) {
					return "批量设置比例";
				}
				
				String value = rule.getValue();
				String defValue = rule.getDefValue();
				if (NumberUtil.isDouble(value) && NumberUtil.isDouble(defValue)) {//值都是数字
					// A zero default would divide by zero, so the row shows 0.
					if (NumberUtil.doubleIsZero(Double.valueOf(defValue))) {
						return 0;
					}
					// Example: value "12" and default "10" give 1.2, formatted to three decimals.
					return FormatUtil.formatDecimal(Double.valueOf(value) / Double.valueOf(defValue),3);
				}
				
				// If the two values are not both numeric but are the same string, the ratio is 1.
				if (StringUtil.sameStr(value, defValue)) {//值相等
					return "1.000";
				}
				
				if (value != null) {
					// Example: default "a+b" and value "(a+b)*1.05" leave the coefficient "1.05".
					String prefix = new StringBuilder().append("(").append(defValue).append(")*").toString();
					if (value.startsWith(prefix)) {
						String coef = value.substring(prefix.length());
						if (NumberUtil.isDouble(coef)) {
							return FormatUtil.formatDecimal(Double.valueOf(coef),3);
						}
					}
				}
				// Any other value pair gives a blank cell.
				return "";
				
			} else {
				return super.getFieldValue(obj, fieldName);
			}
		} else if (obj instanceof Rule) {
			Rule rule = (Rule) obj;
			if (CODE_AND_NAME.equals(fieldName)) {
				return rule.getText();
			} else if ("rate".equals(fieldName)) {
				if (rule.branchSize() > 1) {
					return "批量设置比例";
				}
				
				String value = rule.getValue();
				String defValue = rule.getDefValue();
				if (NumberUtil.isDouble(value) && NumberUtil.isDouble(defValue)) {//值都是数字
					if (NumberUtil.doubleIsZero(Double.valueOf(defValue))) {
						return 0;
					}
					return FormatUtil.formatDecimal(Double.valueOf(value) / Double.valueOf(defValue),3);
				}
				
				if (StringUtil.sameStr(value, defValue)) {//值相等
					return "1.000";
				}
				return "";
			} else {
				return super.getFieldValue(obj, fieldName);
			}
		}
		return super.getFieldValue(obj, fieldName);
	}
}
