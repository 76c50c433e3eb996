package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.custom.CLabel;

/**
 * 鼠标移上时显示手形光标的 CLabel, 作为可点击的链接使用.
 */
public class HandCLabel extends CLabel {

	public HandCLabel(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
