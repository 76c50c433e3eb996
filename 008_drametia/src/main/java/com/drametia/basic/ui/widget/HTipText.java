/*
 * Shows a hint inside a text field by writing the hint itself as the field's text in gray, and
 * tells it apart from real input only by comparing the text with the hint. A focus listener clears
 * the hint when focus arrives and restores it when focus leaves an empty field. The setText and
 * setForeground overrides keep the gray hint colour and the remembered normal colour consistent.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * 带提示的文本框: 内容为空且没有焦点时以灰色显示提示文字, 获得焦点时清除提示.
 * 提示显示时 {@link #getText()} 返回提示文字, {@link #getRealText()} 返回空串.
 */
public class HTipText extends HText {

	private final String tipMessage;

	private Color normalForeground;

	public HTipText(Composite parent, int style, String tip) {
		super(parent, style);
		this.tipMessage = tip == null ? "" : tip;
		// Read before the first showTipIfEmpty call, which turns the foreground gray; reading it
		// afterwards would remember gray as the normal colour.
		normalForeground = getForeground();
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				if (isShowingTip()) {
					HTipText.super.setText("");
					HTipText.super.setForeground(normalForeground);
				}
			}

			public void focusLost(FocusEvent e) {
				showTipIfEmpty();
			}
		});
		showTipIfEmpty();
	}

	@Override
	public void setText(String string) {
		super.setText(string == null ? "" : string);
		// Any text equal to the hint is treated as the hint and grayed. An empty string on an
		// unfocused field is replaced by the hint, while a focused field stays empty so the user
		// can type.
		if (isShowingTip()) {
			super.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
		} else {
			super.setForeground(normalForeground);
			if (!isFocusControl()) {
				showTipIfEmpty();
			}
		}
	}

	@Override
	public void setForeground(Color color) {
		normalForeground = color;
		// While the hint shows, the new colour is only remembered and is applied when focus clears
		// the hint.
		if (!isShowingTip()) {
			super.setForeground(color);
		}
	}

	/**
	 * 提示文字.
	 */
	public String getTipMessage() {
		return tipMessage;
	}

	/**
	 * 用户输入的文字, 显示提示时为空串.
	 */
	public String getRealText() {
		return isShowingTip() ? "" : getText();
	}

	/**
	 * 去掉首尾空白的用户输入.
	 */
	public String getTrimRealText() {
		return getRealText().trim();
	}

	/**
	 * 用户输入是否为空(提示不算输入).
	 */
	public boolean isEmpty() {
		return getRealText().length() == 0;
	}

	private boolean isShowingTip() {
		return tipMessage.length() > 0 && tipMessage.equals(getText());
	}

	private void showTipIfEmpty() {
		if (tipMessage.length() > 0 && getText().length() == 0) {
			super.setText(tipMessage);
			super.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
		}
	}
}
