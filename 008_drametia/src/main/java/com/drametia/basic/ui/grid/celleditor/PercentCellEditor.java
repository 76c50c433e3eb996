/*
 * Text editor for percentages. A verify listener blocks any typed or pasted text that holds
 * anything but digits, '.', '-' and '%'. The value read back has every '%' removed and is trimmed.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 百分数输入单元格编辑器：只能输入数字、小数点、负号和“%”，值为去掉“%”后的数字文字（如“12.5%”为“12.5”）
 */
public class PercentCellEditor extends TextCellEditorEx {

	public PercentCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected Control createControl(Composite parent) {
		Control control = super.createControl(parent);
		text.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				for (char c : e.text.toCharArray()) {
					// One bad character rejects the whole insertion, so pasting "12a" inserts
					// nothing; deletions carry empty text and always pass.
					if (!Character.isDigit(c) && c != '.' && c != '-' && c != '%') {
						e.doit = false;
						return;
					}
				}
			}
		});
		return control;
	}

	@Override
	protected Object doGetValue() {
		String value = (String) super.doGetValue();
		return value == null ? "" : value.replace("%", "").trim();
	}
}
