/*
 * Label subclass whose empty checkSubclass override lets SWT accept a subclassed Label.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 框架的标签.
 */
public class HLabel extends Label {

	public HLabel(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
