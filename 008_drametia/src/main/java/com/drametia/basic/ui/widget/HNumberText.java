package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;


/**
 * 只能输入数字的文本框.
 */
public class HNumberText extends HText {

	public HNumberText(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
