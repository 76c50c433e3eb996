/*
 * Cell style set once in the constructor and exposed through getters only: a name, background and
 * foreground RGB, and font data.
 */
package com.drametia.basic.ui.grid.column;

import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

/**
 * 单元格样式：样式名、背景色、前景色、字体。为空的项用表格的默认值。
 */
public class ColumnStyleProperty {

	/** 样式名，如 REGULAR_CELL、UNEDITABLE_CELL */
	private String name;

	private RGB backgroundRGB;

	private RGB foregroundRGB;

	private FontData fontData;

	/**
	 * Any argument may be null; nothing here checks or copies them.
	 */
	public ColumnStyleProperty(String name, RGB backgroundRGB, RGB foregroundRGB, FontData fontData) {
		this.name = name;
		this.backgroundRGB = backgroundRGB;
		this.foregroundRGB = foregroundRGB;
		this.fontData = fontData;
	}

	public String getName() {
		return name;
	}

	public RGB getBackgroundRGB() {
		return backgroundRGB;
	}

	public RGB getForegroundRGB() {
		return foregroundRGB;
	}

	public FontData getFontData() {
		return fontData;
	}
}
