/*
 * Computes top-left positions for a dialog of a given size: centered, at the cursor, or at the
 * bottom right of the screen that holds the active shell. Each candidate passes through fit, which
 * pulls it back inside that screen's client area.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * 计算对话框的初始位置。
 */
public class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * 居中于当前窗口所在屏幕的位置
	 * 
	 * @param size 对话框尺寸
	 * @return 左上角位置
	 */
	public static Point getCenterInitialLocation(Point size) {
		Rectangle area = getClientArea();
		// For example, area (0,0,1000,800) and size (400,300) give (300,250).
		int x = area.x + (area.width - size.x) / 2;
		int y = area.y + (area.height - size.y) / 2;
		return fit(new Point(x, y), size, area);
	}

	/**
	 * 鼠标所在处的位置，超出屏幕时移回屏幕内
	 * 
	 * @param size 对话框尺寸
	 * @return 左上角位置
	 */
	public static Point getInitialLocation(Point size) {
		Point cursor = getDisplay().getCursorLocation();
		return fit(new Point(cursor.x, cursor.y), size, getClientArea());
	}

	/**
	 * 屏幕右下角的位置
	 * 
	 * @param size 对话框尺寸
	 * @return 左上角位置
	 */
	public static Point getRightBottomInitialLocation(Point size) {
		Rectangle area = getClientArea();
		return fit(new Point(area.x + area.width - size.x, area.y + area.height - size.y), size, area);
	}

	private static Point fit(Point location, Point size, Rectangle area) {
		// Right and bottom limits apply first, then left and top win. A cursor at (900,700) with
		// size (400,300) in a 1000x800 area moves to (600,500). A dialog wider than the area is
		// pinned to area.x.
		int x = Math.min(location.x, area.x + area.width - size.x);
		int y = Math.min(location.y, area.y + area.height - size.y);
		return new Point(Math.max(area.x, x), Math.max(area.y, y));
	}

	/**
	 * 当前窗口所在屏幕的可用区域
	 */
	private static Rectangle getClientArea() {
		Display display = getDisplay();
		Shell shell = ShellUtils.getActiveShell();
		// Uses the active shell's monitor; with no active shell it takes the primary monitor, and
		// with no monitor at all it uses the whole display area.
		Monitor monitor = shell != null ? shell.getMonitor() : display.getPrimaryMonitor();
		if (monitor == null) {
			return display.getClientArea();
		}
		return monitor.getClientArea();
	}

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}
}
