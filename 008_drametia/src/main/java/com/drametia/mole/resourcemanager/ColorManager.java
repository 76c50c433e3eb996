/*
 * Thin facade over ResourceManager: colours come from its shared cache and system colours from the
 * Display, so callers must not dispose either.
 */
package com.drametia.mole.resourcemanager;

import org.eclipse.swt.graphics.Color;

/**
 * 颜色管理，颜色由 {@link ResourceManager} 统一缓存
 */
public class ColorManager {

	private ColorManager() {
	}

	/**
	 * 取颜色
	 */
	public static Color getColor(int r, int g, int b) {
		return ResourceManager.getColor(r, g, b);
	}

	/**
	 * 取系统颜色（SWT.COLOR_*）
	 */
	public static Color getSystemColor(int systemColorID) {
		return ResourceManager.getSystemColor(systemColorID);
	}
}
