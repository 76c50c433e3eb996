package com.drametia.basic.ui.grid.intf;

import com.drametia.basic.ui.grid.column.ColumnStyleProperty;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

/**
 * 表格界面风格服务：表格字体、行高，单元格的样式（按样式名、按行对象的类）和特殊背景色。
 * 由界面主题提供。
 */
public interface IGridUIService {

	/** 不可编辑单元格的背景色 */
	RGB UN_EDIT_BACKGROUND_COLOR = new RGB(240, 240, 240);

	/** 可编辑单元格的样式名 */
	String REGULAR_CELL = "REGULAR_CELL";

	/** 不可编辑单元格的样式名 */
	String UNEDITABLE_CELL = "UNEDITABLE_CELL";

	/**
	 * @return 行对象的特殊背景色（如颜色标记），没有为 null
	 */
	Color getBackground(Object element);

	/**
	 * @return 表格字体
	 */
	Font getGridFont();

	/**
	 * @return 表格选中行的字体
	 */
	Font getGridSelectFont();

	/**
	 * @return 表格行高
	 */
	int getGridItemHeight();

	/**
	 * @return 行对象自定义的样式名（如锁定），没有为 null
	 */
	String getCustomStyleName(Object element, String styleName);

	/**
	 * @param className 行对象的类名（可带后缀，如 _lock）
	 * @param styleName 样式名
	 * @return 某类行对象的某个样式，没有时为该样式名的通用样式
	 */
	ColumnStyleProperty getClassStyle(String className, String styleName);

	/**
	 * @return 样式名对应的样式，没有为 null
	 */
	ColumnStyleProperty getStyleByName(String styleName);
}
