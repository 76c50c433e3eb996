/*
 * Date cell editor that returns calendar picks in its own date pattern, yyyy-MM-dd by default.
 */
package com.drametia.basic.ui.grid.celleditor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.widgets.Composite;

/**
 * 日期选择单元格编辑器：值为按给定格式（默认 yyyy-MM-dd，可为 yyyy-MM）的日期文字，
 * 可直接输入，也可在日历中选。
 */
public class DateChooserComboCellEditorEx extends MultiDatePickerCellEditor {

	public DateChooserComboCellEditorEx(Composite parent) {
		this(parent, FULL_PATTERN);
	}

	public DateChooserComboCellEditorEx(Composite parent, String datePattern) {
		super(parent, datePattern);
	}

	@Override
	protected String format(Date date) {
		// Unlike the parent, which always formats picks as yyyy-MM-dd, this uses the configured
		// pattern, so a yyyy-MM column gets a month-only value.
		return new SimpleDateFormat(datePattern).format(date);
	}
}
