/*
 * Static factories for common SWT GridLayout setups; the private constructor prevents instances.
 */
package com.drametia.basic.ui.layout;

import org.eclipse.swt.layout.GridLayout;

/**
 * 常用布局的创建工具.
 */
public class LayOutUtil {

	private LayOutUtil() {
	}

	/**
	 * SWT 默认的单列 GridLayout(带默认边距和间距).
	 */
	public static GridLayout createDefautlGridLayout() {
		return new GridLayout();
	}

	/**
	 * 单列、无边距、无间距的 GridLayout, 子控件铺满容器.
	 */
	public static GridLayout createFillGridLayout() {
		// Delegates with one column, so a single column of children sits with no margin or gap
		// around it.
		return createFillGridLayout(1);
	}

	/**
	 * 指定列数、无边距、无间距的 GridLayout.
	 * 
	 * @param numColumns 列数
	 */
	public static GridLayout createFillGridLayout(int numColumns) {
		// Columns are not made equal width. With margins and spacing set to zero, children sit
		// flush against each other and against the parent's edges.
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		return layout;
	}

	/**
	 * 指定列数和边距的 GridLayout, 间距为 SWT 默认值.
	 * 
	 * @param numColumns            列数
	 * @param makeColumnsEqualWidth 各列是否等宽
	 * @param marginWidth           左右边距
	 * @param marginHeight          上下边距
	 */
	public static GridLayout createMarginGridLayout(int numColumns, boolean makeColumnsEqualWidth, int marginWidth,
			int marginHeight) {
		GridLayout layout = new GridLayout(numColumns, makeColumnsEqualWidth);
		layout.marginWidth = marginWidth;
		layout.marginHeight = marginHeight;
		return layout;
	}
}
