/*
 * Binds one filter field to its controls: a toolbar of comparison symbols and a text box holding
 * the bound. Dialogs read the selected symbol through getOperator and the bound through
 * getTextValue. They can restore a saved choice with setToolBarSelection and setTextValue.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FilterModel {
	// 字段
	private String fieldName;
	// 比较符号
	private ToolBar toolBar;
	// 比较值
	private Text text;

	public FilterModel(String fieldName, ToolBar toolBar, Text text) {
		super();
		this.fieldName = fieldName;
		this.toolBar = toolBar;
		this.text = text;
	}

	public String getFieldName() {
		return fieldName;
	}

	public ToolBar getToolBar() {
		return toolBar;
	}

	public Text getText() {
		return text;
	}

	/**
	 * Blank text yields null, which the dialogs treat as no filter for this field. Any other text
	 * goes to Double.valueOf, so non-numeric input throws NumberFormatException.
	 */
	public Double getTextValue() {
		String value = text.getText();
		if (StringUtil.isStringEmptyOrNull(value))
			return null;
		return Double.valueOf(value);
	}

	/**
	 * Sets each item's selection to whether its label matches value, so items that don't match are
	 * cleared.
	 */
	public void setToolBarSelection(String value) {
		ToolItem[] toolItems = toolBar.getItems();
		for (ToolItem toolItem : toolItems) {
			String text = toolItem.getText();
			toolItem.setSelection(StringUtil.sameStr(text, value));
		}
	}
	public void setTextValue(String value){
		text.setText(value);
	}

	/**
	 * Returns the first selected item whose label is one of six full-width or math comparison
	 * symbols, paired with its operator. It returns null if nothing is selected or no selected
	 * label matches.
	 */
	public Tuple<String, ValueComparatorFilter.CompareOperate> getOperator() {
		ToolItem[] toolItems = toolBar.getItems();
		for (ToolItem toolItem : toolItems) {
			if (toolItem.getSelection()) {
				String text = toolItem.getText();
				if (text.equals("＞"))
					return new Tuple<String, ValueComparatorFilter.CompareOperate>(text, ValueComparatorFilter.CompareOperate.GREAT_THAN);
				else if (text.equals("＜"))
					return new Tuple<String, ValueComparatorFilter.CompareOperate>(text, ValueComparatorFilter.CompareOperate.LESS_THAN);
				else if (text.equals("＝"))
					return new Tuple<String, ValueComparatorFilter.CompareOperate>(text, ValueComparatorFilter.CompareOperate.EQUAL);
				else if (text.equals("≥"))
					return new Tuple<String, ValueComparatorFilter.CompareOperate>(text, ValueComparatorFilter.CompareOperate.GREAT_OR_EQUAL);
				else if (text.equals("≤"))
					return new Tuple<String, ValueComparatorFilter.CompareOperate>(text, ValueComparatorFilter.CompareOperate.LESS_OR_EQUAL);
				else if (text.equals("≠"))
					return new Tuple<String, ValueComparatorFilter.CompareOperate>(text, ValueComparatorFilter.CompareOperate.UNEQUAL);
			}
		}
		return null;
	}
}
