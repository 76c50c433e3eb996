/*
 * Holds the shared SWT colors of the interface, applies them to widget trees, and converts between
 * "r,g,b" text and RGB values. setControlBackground walks a control's children recursively and
 * paints only containers, labels and plain buttons. paint leaves alone any control whose
 * background no longer matches the system widget default. isPlainComposite decides which Composite
 * subclasses count as containers, so input controls built on Composite keep their own look.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * 界面常用颜色与颜色转换。
 */
public class ColorUtils {

	public static final Color COLOR_BLACK = new Color(0, 0, 0);

	public static final Color COLOR_WHITE = new Color(255, 255, 255);

	public static final Color COLOR_RED = new Color(255, 0, 0);

	public static final Color COLOR_BLUE = new Color(0, 0, 255);

	public static final Color COLOR_PINK = new Color(255, 192, 203);

	public static final Color COLOR_DARK_CYAN = new Color(0, 139, 139);

	/** 容器的背景色 */
	public static final Color COLOR_CONTROL_CONTAINER = new Color(239, 243, 248);

	/** 面板的背景色 */
	public static final Color COLOR_CONTROL_COMPOSITE = COLOR_CONTROL_CONTAINER;

	/** 标签的背景色 */
	public static final Color COLOR_CONTROL_LABEL = COLOR_CONTROL_CONTAINER;

	/** 按钮的背景色 */
	public static final Color COLOR_CONTROL_BUTTON = new Color(226, 233, 243);

	/** 不可编辑文本框的背景色 */
	public static final Color COLOR_CONTROL_TEXT_UNEDITABLE = new Color(240, 240, 240);

	/** 页签选中时的背景色 */
	public static final Color TABFOLDER_BACKGROUND = new Color(200, 221, 242);

	private ColorUtils() {
	}

	/**
	 * 把容器及其中的面板、分组、标签、按钮的背景设为容器背景色（文本框、表格等输入控件与已单独设置背景色的控件保持原色）。
	 * 
	 * @param control 控件
	 */
	public static void setControlBackground(Control control) {
		if (control == null || control.isDisposed()) {
			return;
		}
		// Only this entry overload sets the selected-tab color; the recursive overload does not,
		// so a nested CTabFolder keeps its own selection background.
		if (control instanceof CTabFolder) {
			((CTabFolder) control).setSelectionBackground(TABFOLDER_BACKGROUND);
		}
		setControlBackground(control, COLOR_CONTROL_CONTAINER);
	}

	/**
	 * 把控件及其中的面板、分组、标签、按钮的背景设为指定颜色（文本框、表格等输入控件、复选框、单选按钮与已单独设置背景色的控件保持原色）。
	 * 
	 * @param control 控件
	 * @param color   背景色
	 */
	public static void setControlBackground(Control control, Color color) {
		if (control == null || control.isDisposed()) {
			return;
		}
		// Labels and buttons are leaves: they may be painted but are never walked into.
		if (control instanceof Button || control instanceof Label) {
			// 复选框、单选按钮不设：GTK 下设了背景色的复选框、单选按钮画不出勾选标记，其背景本就随所在面板
			if ((control.getStyle() & (SWT.CHECK | SWT.RADIO)) == 0) {
				paint(control, color);
			}
			return;
		}
		// The exact Composite class is matched directly because isPlainComposite rejects
		// everything in org.eclipse.swt.widgets; Table, Combo and other subclasses from that
		// package fall through, and they and their children stay untouched.
		if (control instanceof CTabFolder || control instanceof Group || control.getClass() == Composite.class
				|| isPlainComposite(control)) {
			paint(control, color);
			// The caller's color is passed down unchanged, so nested containers get that color,
			// not the default container color.
			for (Control child : ((Composite) control).getChildren()) {
				setControlBackground(child, color);
			}
		}
	}

	/**
	 * 只改仍为默认背景色（未单独设置过）的控件
	 */
	private static void paint(Control control, Color color) {
		// Compares RGB values, not Color objects, so a control holding another Color instance with
		// the default RGB still counts as unset and is repainted.
		Color current = control.getBackground();
		Color widgetDefault = control.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		if (current == null || current.getRGB().equals(widgetDefault.getRGB())) {
			control.setBackground(color);
		}
	}

	/**
	 * 只起容器作用的面板（不含表格、树等自绘控件）
	 */
	private static boolean isPlainComposite(Control control) {
		if (!(control instanceof Composite)) {
			return false;
		}
		String pkg = control.getClass().getName();
		// SWT 自身的复合输入控件（Combo、Table 等）不改
		return !pkg.startsWith("org.eclipse.swt.widgets.") && !pkg.startsWith("org.eclipse.nebula.")
				&& !pkg.startsWith("org.eclipse.swt.custom.CCombo") && !pkg.startsWith("org.eclipse.swt.custom.StyledText");
	}

	/**
	 * 颜色文本转为 RGB
	 * 
	 * @param rgb 形如“r,g,b”的文本
	 * @return RGB，文本不合法时为 null
	 */
	public static RGB toRGB(String rgb) {
		if (rgb == null) {
			return null;
		}
		// The split absorbs spaces around commas, so " 12 , 34,56 " gives 12, 34, 56. "1,2" or
		// "1,2,3,4" has the wrong part count and returns null. "256,0,0" and "-1,0,0" fail the
		// range check below.
		String[] parts = rgb.trim().split("\\s*,\\s*");
		if (parts.length != 3) {
			return null;
		}
		try {
			int r = Integer.parseInt(parts[0].trim());
			int g = Integer.parseInt(parts[1].trim());
			int b = Integer.parseInt(parts[2].trim());
			if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
				return null;
			}
			return new RGB(r, g, b);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * 颜色分量转为颜色文本
	 * 
	 * @param rgb 红、绿、蓝三个分量
	 * @return 形如“r,g,b”的文本，分量不足三个时为 null
	 */
	public static String toRGB(int[] rgb) {
		if (rgb == null || rgb.length < 3) {
			return null;
		}
		// No range check here, and elements past the third are ignored, so {1, 2, 3, 4} gives
		// "1,2,3".
		return rgb[0] + "," + rgb[1] + "," + rgb[2];
	}
}
