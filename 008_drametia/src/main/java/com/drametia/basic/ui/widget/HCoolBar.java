/*
 * CoolBar subclass whose empty checkSubclass override lets SWT accept a subclassed CoolBar.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;

/**
 * 框架的 CoolBar.
 */
public class HCoolBar extends CoolBar {

	public HCoolBar(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
