/*
 * CLabel that sets the system hand cursor once, in its constructor, for its whole life.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;

/**
 * 鼠标移上时显示手形光标的 CLabel, 作为可点击的图片或链接使用.
 */
public class HandCLabel extends CLabel {

	public HandCLabel(Composite parent, int style) {
		super(parent, style);
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}
}
