/*
 * Toolbar subclass that exists so the framework can use its own type where SWT expects a ToolBar.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 框架的工具栏.
 */
public class HToolBar extends ToolBar {

	public HToolBar(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * The empty override skips SWT's check that otherwise rejects subclasses of its widgets.
	 */
	@Override
	protected void checkSubclass() {
		// 允许继承 SWT 控件
	}
}
