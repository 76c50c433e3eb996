/*
 * Cell editor backed by an SWT Spinner that holds an integer from min to max; incoming values of
 * any type are converted and clamped before display.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 数字微调单元格编辑器，值为整数
 */
public class SpinnerCellEditor extends CellEditor {

	private Spinner spinner;

	private int min;
	private int max;
	private int increment;

	public SpinnerCellEditor(Composite parent, int min, int max, int increment) {
		super(parent, SWT.NONE);
		this.min = min;
		this.max = max;
		this.increment = increment;
		// The superclass constructor has already built the spinner through createControl, so it
		// can be configured here.
		spinner.setMinimum(min);
		spinner.setMaximum(max);
		spinner.setIncrement(increment);
	}

	@Override
	protected Control createControl(Composite parent) {
		spinner = new Spinner(parent, SWT.NONE);
		return spinner;
	}

	@Override
	protected Object doGetValue() {
		return Integer.valueOf(spinner.getSelection());
	}

	@Override
	protected void doSetFocus() {
		spinner.setFocus();
	}

	@Override
	protected void doSetValue(Object value) {
		// Example with min 0 and max 10: 3.9 becomes 3, "12.7" becomes 12 and is clamped to 10,
		// and null or "abc" fall back to 0.
		int v = min;
		if (value instanceof Number) {
			v = ((Number) value).intValue();
		} else if (value != null) {
			try {
				v = (int) Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				v = min;
			}
		}
		spinner.setSelection(Math.max(min, Math.min(max, v)));
	}
}
