/*
 * Two-value enum for alternating row backgrounds. Each constant lazily creates and caches its SWT
 * Color, and next() flips to the other constant.
 */
package com.drametia.basic.ui.grid;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * 交替行的底色：两种颜色轮流使用，{@link #next()} 取另一种
 */
public enum ColorDescriptor {
	/** 浅蓝 */
	BLUE(new RGB(222, 235, 250)),
	/** 白 */
	WHITE(new RGB(255, 255, 255));

	private final RGB rgb;

	private Color color;

	ColorDescriptor(RGB rgb) {
		this.rgb = rgb;
	}

	/**
	 * @return 颜色（同一显示设备上只创建一次）
	 */
	public Color getColor() {
		if (color == null || color.isDisposed()) {
			// Recreated once disposed. Uses the calling thread's display, or the default display
			// when the thread has none.
			color = new Color(Display.getCurrent() == null ? Display.getDefault() : Display.getCurrent(), rgb);
		}
		return color;
	}

	/**
	 * @return 轮换的下一种颜色
	 */
	public ColorDescriptor next() {
		ColorDescriptor[] values = values();
		// Wraps around: BLUE (ordinal 0) gives (0+1)%2=1, which is WHITE, and WHITE gives
		// (1+1)%2=0, which is BLUE.
		return values[(ordinal() + 1) % values.length];
	}
}
