/*
 * Button subclass with an empty checkSubclass override, which SWT needs before it accepts a
 * subclassed Button.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Button;

/**
 * 框架的按钮(普通、复选、单选).
 */
public class HButton extends Button {

	public HButton(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
