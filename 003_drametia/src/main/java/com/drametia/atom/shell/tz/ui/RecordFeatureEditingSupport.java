/*
 * Provides cell editing for the feature-value column of a grid whose rows are TZXM items. canEdit
 * locks rows whose tzmc is in the template's read-only list. getCellEditor picks an editor from
 * the row's widget type. getValue and setValue move data between the row and that editor: digit
 * rows keep the typed expression in expr and the computed, formatted result in tznr. Every
 * setValue refreshes the whole viewer.
 */
package com.drametia.atom.shell.tz.ui;

import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.shell.util.tableviewer.EditingSupportAdapter;
import com.drametia.basic.ui.grid.celleditor.MultiDatePickerCellEditor;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.bid.helper.TZXMtype;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * 特征项的单元格编辑支持
 */
public class RecordFeatureEditingSupport extends EditingSupportAdapter {

	/**
	 * 数值格式化
	 */
	private DecimalFormat format=new DecimalFormat("#####.######");

	/**
	 * 短日期输入(yyyy-MM-dd)格式的正则表达式
	 */
	private static final String SHORT_DATE_FORMAT="\\d{4}-\\d{2}-\\d{2}";
	
	/**
	 * 短日期正则表达式的匹配对象
	 */
	private Pattern pattern=Pattern.compile(SHORT_DATE_FORMAT);
	
	/**
	 * 短日期单元格编辑器
	 */
	private MultiDatePickerCellEditor multiDatePickerCellEditor;

	/**
	 * 构造函数
	 * @param columnViewer  columnViewer
	 * @param composite composite
	 */
	public RecordFeatureEditingSupport(ColumnViewer columnViewer, Composite composite) {
		super(columnViewer, composite);
	}

	@Override
	protected boolean canEdit(Object element) {
		// Assumes every row handed to this support is a TZXM; any other element type fails the
		// cast.
		TZXM tzxm=(TZXM) element;
		return !isReadOnly(tzxm);
	}

	/**
	 * 是否只读字段
	 * 
	 * @param tzxm tzxm
	 * @return boolean
	 */
	private boolean isReadOnly(TZXM tzxm) {
		// The read-only list is fetched from the XML2017_v1_1 template manager on every call; an
		// empty list leaves every row editable.
		List<String> readOnlys=GCTZtemplate.getInstance().getTzManager(XML_TYPE.XML2017_v1_1).getReadOnlys();
		if(CollectionUtil.isEmpty(readOnlys))
			return false;
		return readOnlys.contains(tzxm.getTzmc());
	}

	@Override
	protected CellEditor getCellEditor(Object element) {

		if (!(element instanceof TZXM))
			return super.getCellEditor(element);

		TZXM tzxm=(TZXM) element;

		TZXMtype type=YJBAHelper.getEditType(tzxm.getWidgetType());

		// A widget type that maps to no edit type falls back to the base editor.
		if (type == null)
			return super.getCellEditor(element);

		switch (type) {
		case LONG_DATE:
			return getDatePickerCellEditor();
		case SHORT_DATE:
			// The editor is given a month-only pattern, while setValue below expects a full
			// yyyy-MM-dd string and keeps only its first seven characters.
			return getMultiDateCellEditor("yyyy-MM");
		case SINGLE_OPTION:
			List<String> options=tzxm.getOptions();
			// The combo's items are replaced with this row's options before it is returned, so the
			// list matches the row being edited.
			getComboBoxTextCellEditor().setItems(options.toArray(new String[0]));
			return getComboBoxTextCellEditor();
		case MULTI_OPTION:
			List<String> multiOptions=tzxm.getOptions();

			// With no options there is nothing to pick, so the base editor is used instead.
			if (CollectionUtil.isEmpty(multiOptions))
				break;
			return getMultiOptionCellEditor(multiOptions, (String) getValue(element), 0);
		default:
			break;
			
		}

		return super.getCellEditor(element);
	}

	@Override
	protected Object getValue(Object element) {
		if (!(element instanceof TZXM))
			return "";

		TZXMtype editType=YJBAHelper.getEditType(((TZXM) element).getWidgetType());

		// Digit rows are edited through their expression, not the computed result, so reopening a
		// cell shows e.g. "2*3" rather than "6".
		if (editType == TZXMtype.DIGIT)
			return StringUtil.getStringWhetherNull(((TZXM) element).getExpr());

		return ((TZXM) element).getTznr();
	}

	/***
	 * 质量控制,必须保证value值合法
	 */
	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof TZXM) {
			// Digit values are evaluated, e.g. "1/3" keeps expr "1/3" and gets tznr "0.333333"
			// from the six-decimal format. Short dates are stored only when they match yyyy-MM-dd,
			// e.g. "2020-05-17" becomes "2020-05"; other input leaves tznr unchanged.
			TZXMtype editType=YJBAHelper.getEditType(((TZXM) element).getWidgetType());
			if (editType == TZXMtype.DIGIT) {
				// 数值字段
				if (StringUtil.isStringEmptyOrNull(String.valueOf(value))) {
					((TZXM) element).setTznr("");
					((TZXM) element).setExpr("");
				}else{
					((TZXM) element).setExpr(String.valueOf(value));
					((TZXM) element).setTznr(String.valueOf(format.format(CalcObj.getCalcObjInstance().calc(String.valueOf(value), null))));
				}
				
			} else if (editType == TZXMtype.SHORT_DATE && pattern.matcher(String.valueOf(value)).matches()) {
				//短日期 从yyyy-MM-dd中截取yyyy-MM
				((TZXM) element).setTznr(String.valueOf(value).substring(0, 7));
			} else if (editType == TZXMtype.SINGLE_OPTION) {
				// For a single-option row, an empty value clears tznr. A non-empty value is stored
				// only if it exactly equals one of the row's options; otherwise the old value
				// stays.
				if (StringUtil.isStringEmptyOrNull(String.valueOf(value)))
					((TZXM) element).setTznr("");
				else {
					TZXM tzxm=(TZXM) element;
					if (isSingleValidValue(tzxm, (String) value))
						tzxm.setTznr(StringUtil.getStringWhetherNull((String) value));
				}

			} else {
				((TZXM) element).setTznr(StringUtil.getStringWhetherNull((String) value));
			}
		} else
			super.setValue(element, value);
		// Refreshes the entire viewer after every edit, for every element type.
		getViewer().refresh();

	}

	/**
	 * 是否单项选项字段的有效值
	 * @param tzxm tzxm
	 * @param value value
	 * @return boolean
	 */
	private boolean isSingleValidValue(TZXM tzxm,String value){
		// Comparison is exact and case-sensitive. A row with no options rejects every value.
		List<String> options=tzxm.getOptions();
		if (CollectionUtil.isEmpty(options))
			return false;
		
		for(String option:options){
			if(option.equals(value))
				return true;
		}
		return false;
	}


	/**
	 * 日期选择编辑器
	 * @param date_pattern date_pattern
	 * @return MultiDatePickerCellEditor
	 */
	private MultiDatePickerCellEditor getMultiDateCellEditor(String date_pattern) {
		// Created lazily, once; the pattern given on the first call stays fixed for every later
		// call.
		if (multiDatePickerCellEditor == null)
			multiDatePickerCellEditor=new MultiDatePickerCellEditor(composite, date_pattern);
		return multiDatePickerCellEditor;
	}

}
