/*
 * Group subclass whose empty checkSubclass override lets SWT accept a subclassed Group.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * 框架的分组框.
 */
public class HGroup extends Group {

	public HGroup(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
