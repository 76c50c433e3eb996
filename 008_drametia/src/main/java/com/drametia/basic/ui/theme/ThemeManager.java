/*
 * Supplies the single grid UI service for fonts, row height and named cell styles. The service's
 * constructor builds all styles once from fixed colors and the default JFace font, and lookups by
 * style name read that map. A class name ending in "_lock" gets the looked-up style with a
 * different background.
 */
package com.drametia.basic.ui.theme;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.util.DPIScaleUtils;

/**
 * 界面主题：给出表格的字体、行高与单元格样式。
 */
public class ThemeManager {

	/** 默认主题的表格界面服务 */
	private static final IGridUIService GRID_UI_PROVIDER = new DefaultGridUIService();

	private ThemeManager() {
	}

	/**
	 * @return 当前主题的表格界面服务
	 */
	public static IGridUIService getGridUIProvider() {
		return GRID_UI_PROVIDER;
	}

	/**
	 * 默认主题：白底黑字的可编辑单元格，浅灰底的不可编辑单元格，浅黄底的主要材料与自定义取费定额，
	 * 锁定行（类名后缀 _lock）为浅蓝底；各样式用表格的字体。
	 */
	private static class DefaultGridUIService implements IGridUIService {

		/** 锁定行的类样式后缀 */
		private static final String LOCK_SUFFIX = "_lock";

		/** 行高（96 DPI 下） */
		private static final int ITEM_HEIGHT = 22;

		/** 样式，按样式名 */
		private final Map<String, ColumnStyleProperty> styles = new HashMap<String, ColumnStyleProperty>();

		/**
		 * REGULAR_CELL, UNEDITABLE_CELL and UN_EDIT_BACKGROUND_COLOR come from IGridUIService. The
		 * two string-named styles share one background.
		 */
		DefaultGridUIService() {
			put(REGULAR_CELL, new RGB(255, 255, 255), new RGB(0, 0, 0));
			put(UNEDITABLE_CELL, UN_EDIT_BACKGROUND_COLOR, new RGB(0, 0, 0));
			put("QUOTA_CUSTOMFEE", new RGB(255, 250, 205), new RGB(0, 0, 0));
			put("CONTENT_MAINMATE", new RGB(255, 250, 205), new RGB(0, 0, 0));
		}

		private void put(String name, RGB background, RGB foreground) {
			// Each style takes only the first FontData of the grid font.
			styles.put(name, new ColumnStyleProperty(name, background, foreground, getGridFont().getFontData()[0]));
		}

		@Override
		public Color getBackground(Object element) {
			return null;
		}

		@Override
		public Font getGridFont() {
			return JFaceResources.getDefaultFont();
		}

		@Override
		public Font getGridSelectFont() {
			return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		}

		@Override
		public int getGridItemHeight() {
			// The 22-pixel base height goes through DPIScaleUtils.decideSize, which does the
			// scaling.
			return DPIScaleUtils.decideSize(ITEM_HEIGHT);
		}

		@Override
		public String getCustomStyleName(Object element, String styleName) {
			return null;
		}

		@Override
		public ColumnStyleProperty getClassStyle(String className, String styleName) {
			// A lock class keeps the base style's foreground and font and only swaps the
			// background. An unknown styleName still gets the lock background, with a null
			// foreground and font. Each call builds a new ColumnStyleProperty.
			if (className != null && className.endsWith(LOCK_SUFFIX)) {
				ColumnStyleProperty base = getStyleByName(styleName);
				return new ColumnStyleProperty(styleName, new RGB(221, 235, 247),
						base == null ? null : base.getForegroundRGB(), base == null ? null : base.getFontData());
			}
			return getStyleByName(styleName);
		}

		@Override
		public ColumnStyleProperty getStyleByName(String styleName) {
			// A null or unknown name gives null.
			return styleName == null ? null : styles.get(styleName);
		}
	}
}
