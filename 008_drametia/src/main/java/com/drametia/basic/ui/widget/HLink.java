/*
 * Link subclass whose empty checkSubclass override lets SWT accept a subclassed Link.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * 框架的超链接.
 */
public class HLink extends Link {

	public HLink(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
