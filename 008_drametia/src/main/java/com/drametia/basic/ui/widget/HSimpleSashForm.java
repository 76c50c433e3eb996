package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.custom.SashForm;

/**
 * 分隔条上带有折叠按钮的 SashForm.
 */
public class HSimpleSashForm extends SashForm {

	public HSimpleSashForm(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
