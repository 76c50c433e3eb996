/*
 * SWT text formatter that keeps a field either empty or a single digit from 0 to 9. verifyText
 * vetoes edits whose result would break that rule, and getValue turns valid text into an Integer.
 */
package com.drametia.atom.shell.tagManager;

import org.eclipse.nebula.widgets.formattedtext.ITextFormatter;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Text;

/**
 * 一位数字（0-9）的输入格式，用于快捷键“Ctrl + 数字”：
 * 输入后的内容只能为空或一位数字，其余输入不接受。
 */
public class HySingleNumberFormat implements ITextFormatter {

	@Override
	public void verifyText(VerifyEvent e) {
		if (!(e.widget instanceof Text)) {
			return;
		}
		String old = ((Text) e.widget).getText();
		// Rebuilds the text as it would be after the edit: with old "5", replacing range 0 to 1 by
		// "7" gives "7" and is accepted, while typing "3" at position 1 gives "53" and is
		// rejected.
		String result = old.substring(0, e.start) + e.text + old.substring(e.end);
		if (result.isEmpty() || isDigit(result)) {
			return;
		}
		// Cancelling the event discards the keystroke or paste.
		e.doit = false;
	}

	private boolean isDigit(String text) {
		return text.length() == 1 && text.charAt(0) >= '0' && text.charAt(0) <= '9';
	}

	@Override
	public String getEditString(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	@Override
	public Object getValue(String text) {
		// Anything but exactly one ASCII digit yields null.
		if (text == null || !isDigit(text)) {
			return null;
		}
		return Integer.valueOf(text);
	}
}
