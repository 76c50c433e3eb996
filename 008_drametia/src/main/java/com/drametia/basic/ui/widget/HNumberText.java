/*
 * Numeric text box: an edit is cancelled unless its result matches a number pattern, and getValue
 * parses the text as a double.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;

/**
 * 只能输入数字(可带负号和小数点)的文本框.
 */
public class HNumberText extends HText {

	public HNumberText(Composite parent, int style) {
		super(parent, style);
		addListener2NumberText();
	}

	/**
	 * 加上限制输入的监听: 修改后的文本必须是数字(可用科学计数法, 如 String.valueOf(double) 给出的 "1.0E7")或数字的前半部分(如 "-", "1.").
	 * 子类可覆盖以改用自己的校验.
	 */
	protected void addListener2NumberText() {
		addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				String old = getText();
				// The check runs on the text as it would be after the edit. For example, typing
				// "x" between the digits of "12" gives "1x2", so the edit is cancelled.
				String newText = old.substring(0, e.start) + e.text + old.substring(e.end);
				e.doit = newText.matches("-?\\d*(\\.\\d*)?([eE]-?\\d*)?");
			}
		});
	}

	/**
	 * 取数值, 文本为空或不是数字时为 0.
	 */
	public double getValue() {
		String text = getText().trim();
		if (text.length() == 0) {
			return 0;
		}
		try {
			// Prefixes that the pattern allows, such as "-" or "1e", fail to parse and give 0.
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
