/*
 * Text subclass with a setter that shows null as an empty string; the empty checkSubclass override
 * lets SWT accept the subclass.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 框架的文本框.
 */
public class HText extends Text {

	public HText(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * 设置文本, null 显示为空串.
	 */
	public void setTextWithNull2Str(String value) {
		setText(value == null ? "" : value);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
