/*
 * Converts sizes designed at 96 DPI into pixels for the current screen. Every public method goes
 * through getScale, which divides the screen DPI by the monitor zoom that SWT already applies, so
 * only the leftover factor is multiplied in. Shell sizes are then capped to the primary monitor's
 * client area.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * 按屏幕 DPI 缩放尺寸（以 96 DPI 为 1 倍；SWT 已按显示器缩放的部分不再重复）。
 */
public class DPIScaleUtils {

	/** 基准 DPI */
	private static final float BASE_DPI = 96f;

	private DPIScaleUtils() {
	}

	/**
	 * @param size 96 DPI 下的尺寸
	 * @return 当前 DPI 下的尺寸
	 */
	public static int decideSize(int size) {
		// Rounds to the nearest pixel: 15 at scale 1.25 is 18.75, so 19.
		return Math.round(size * getScale());
	}

	/**
	 * @param size 96 DPI 下的尺寸
	 * @return 当前 DPI 下的尺寸
	 */
	public static int scaleSize(int size) {
		return decideSize(size);
	}

	/**
	 * 缩放窗口尺寸，不超过屏幕可用区域
	 * 
	 * @param width  96 DPI 下的宽
	 * @param height 96 DPI 下的高
	 * @return 窗口尺寸
	 */
	public static Point scaleShellSize(int width, int height) {
		int w = decideSize(width);
		int h = decideSize(height);
		Rectangle area = getDisplay().getPrimaryMonitor().getClientArea();
		// A zero area dimension skips the cap on that axis.
		if (area.width > 0 && w > area.width) {
			w = area.width;
		}
		if (area.height > 0 && h > area.height) {
			h = area.height;
		}
		return new Point(w, h);
	}

	/**
	 * 缩放窗口尺寸，不超过屏幕可用区域
	 * 
	 * @param size 96 DPI 下的尺寸
	 * @return 窗口尺寸
	 */
	public static Point scaleShellSize(Point size) {
		return scaleShellSize(size.x, size.y);
	}

	/**
	 * 屏幕 DPI 相对 96 的倍数，除去 SWT 已自动完成的缩放（显示器的 zoom），避免重复缩放
	 */
	private static float getScale() {
		Display display = getDisplay();
		Point dpi = display.getDPI();
		if (dpi == null || dpi.x <= 0) {
			return 1f;
		}
		int zoom = display.getPrimaryMonitor() == null ? 100 : display.getPrimaryMonitor().getZoom();
		// For example, DPI 144 at zoom 100 gives 1.5, and DPI 192 at zoom 200 gives 1. Results
		// under 1 are raised to 1, so sizes never shrink.
		float scale = dpi.x / BASE_DPI / (zoom > 0 ? zoom / 100f : 1f);
		return scale > 1f ? scale : 1f;
	}

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}
}
