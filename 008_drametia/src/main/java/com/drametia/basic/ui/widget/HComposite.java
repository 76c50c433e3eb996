package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;


/**
 * 框架的通用容器.
 */
public class HComposite extends Composite {

	public HComposite(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
