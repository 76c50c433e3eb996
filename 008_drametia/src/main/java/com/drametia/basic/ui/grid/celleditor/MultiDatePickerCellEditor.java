/*
 * Date cell editor built on DialogCellEditorEx: the text can be typed, or the button opens a modal
 * calendar dialog that starts on the date currently in the field. Values arriving as Date are
 * formatted with the editor's pattern. Calendar picks are formatted by format, which uses
 * yyyy-MM-dd here and can be overridden.
 */
package com.drametia.basic.ui.grid.celleditor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

/**
 * 日期单元格编辑器：可直接输入，也可点按钮在日历中选。原值按给定格式（如 yyyy-MM）或 yyyy-MM-dd 解析
 * 后定位日历；日历选出的值为 yyyy-MM-dd 格式的文字，由使用者按需要截取。
 */
public class MultiDatePickerCellEditor extends DialogCellEditorEx {

	/** 日历选出的日期格式 */
	public static final String FULL_PATTERN = "yyyy-MM-dd";

	protected String datePattern;

	public MultiDatePickerCellEditor(Composite parent, String datePattern) {
		super(parent);
		// A null or empty pattern falls back to yyyy-MM-dd.
		this.datePattern = datePattern == null || datePattern.length() == 0 ? FULL_PATTERN : datePattern;
	}

	/**
	 * @return 日历选出的日期的文字
	 */
	protected String format(Date date) {
		return new SimpleDateFormat(FULL_PATTERN).format(date);
	}

	@Override
	protected void doSetValue(Object value) {
		if (value instanceof Date) {
			// Dates are turned into text with the column's pattern so the text field always holds
			// a string; null becomes empty.
			value = new SimpleDateFormat(datePattern).format((Date) value);
		}
		super.doSetValue(value == null ? "" : value);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// Empty or unparseable text gives a null start date, and the calendar then opens on its
		// own default.
		Date initial = parse(defaultText == null || defaultText.isDisposed() ? null : defaultText.getText());
		DatePickDialog dialog = new DatePickDialog(cellEditorWindow.getShell(), initial);
		// Cancel, or OK with nothing chosen, returns null so the value is kept.
		if (dialog.open() != Window.OK || dialog.selected == null) {
			return null;
		}
		return format(dialog.selected);
	}

	/**
	 * 按给定格式或 yyyy-MM-dd 解析文字，解析不了为 null
	 */
	protected Date parse(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		// Patterns are tried in order with strict parsing, and the first that succeeds wins.
		// DateFormat.parse reads from the start and need not consume the whole text, so a shorter
		// pattern can match the beginning of a longer value.
		for (String pattern : new String[] { datePattern, FULL_PATTERN, "yyyy-MM" }) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setLenient(false);
				return format.parse(text.trim());
			} catch (ParseException e) {
				// 试下一个格式
			}
		}
		return null;
	}

	/**
	 * 选日期的对话框
	 */
	private static class DatePickDialog extends Dialog {

		private final Date initial;

		private DateTime calendar;

		private Date selected;

		DatePickDialog(Shell parentShell, Date initial) {
			super(parentShell);
			this.initial = initial;
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("选择日期");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite container = (Composite) super.createDialogArea(parent);
			calendar = new DateTime(container, SWT.CALENDAR | SWT.BORDER);
			calendar.setLayoutData(new GridData(GridData.FILL_BOTH));
			if (initial != null) {
				Calendar c = Calendar.getInstance();
				c.setTime(initial);
				// Calendar.MONTH and DateTime both count months from 0, so the month passes
				// through unchanged.
				calendar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}
			// A default selection on the calendar, such as a double click, confirms just like the
			// OK button.
			calendar.addListener(SWT.DefaultSelection, e -> okPressed());
			return container;
		}

		@Override
		protected void okPressed() {
			Calendar c = Calendar.getInstance();
			// clear() zeroes the time fields, so the picked Date is at midnight of the chosen day.
			c.clear();
			c.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
			selected = c.getTime();
			super.okPressed();
		}
	}
}
