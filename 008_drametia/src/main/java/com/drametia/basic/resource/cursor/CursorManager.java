/*
 * Switches the mouse cursor to a hand over the control under the pointer and switches it back
 * later. The last changed control is remembered, so it can be reset even after the pointer has
 * moved to another control.
 */
package com.drametia.basic.resource.cursor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * 设置鼠标所在控件的光标。
 */
public class CursorManager {

	/** 最近设置过光标的控件 */
	private static Control lastControl;

	private CursorManager() {
	}

	/**
	 * 把鼠标所在控件的光标设为手形
	 */
	public static void setCursorHand() {
		Display display = getDisplay();
		Control control = display.getCursorControl();
		if (control != null && !control.isDisposed()) {
			control.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));
			lastControl = control;
		}
	}

	/**
	 * 恢复默认光标（鼠标所在控件与最近设置过光标的控件）
	 */
	public static void setCursorNull() {
		Control control = getDisplay().getCursorControl();
		if (control != null && !control.isDisposed()) {
			control.setCursor(null);
		}
		if (lastControl != null && !lastControl.isDisposed()) {
			lastControl.setCursor(null);
		}
		// Cleared so that a later reset does not touch a control that has already been restored.
		lastControl = null;
	}

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		// Off the UI thread getCurrent returns null, so the default display is used.
		return display != null ? display : Display.getDefault();
	}
}
