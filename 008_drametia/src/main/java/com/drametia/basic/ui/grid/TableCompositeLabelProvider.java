/*
 * Column label provider for a plain TableViewer: each cell's text comes from the data viewer
 * registered for the row object's class, read for this column's field, and columns styled as
 * uneditable get a fixed background color.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * 普通表格（TableViewer）的列标签提供器：按行对象的类找到注册的数据显示器读出本列字段的值；
 * 样式为不可编辑单元格时用不可编辑的背景色。
 */
public class TableCompositeLabelProvider extends ColumnLabelProvider {

	protected String fieldName;

	protected TableViewer tableViewer;

	protected Map<Class<?>, AbstractDataViewer> dataViewers;

	private String styleName = IGridUIService.REGULAR_CELL;

	private Color uneditBackground;

	public TableCompositeLabelProvider(String fieldName, TableViewer tableViewer, Map<Class<?>, AbstractDataViewer> dataViewers) {
		this.fieldName = fieldName;
		this.tableViewer = tableViewer;
		// A null map becomes an empty one, so no row finds a viewer and every cell shows empty
		// text; a given map is held by reference, so viewers registered on it later still apply.
		this.dataViewers = dataViewers == null ? new HashMap<Class<?>, AbstractDataViewer>() : dataViewers;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getStyleName(Object element) {
		return styleName;
	}

	/**
	 * 取单元格的值
	 */
	public Object getCellValue(Object element) {
		if (element == null) {
			return null;
		}
		// A null row or a class with no matching viewer yields null, which getText turns into an
		// empty string.
		AbstractDataViewer viewer = GridUtil.findDataViewer(dataViewers, element.getClass());
		return viewer == null ? null : viewer.getFieldValue(element, fieldName);
	}

	@Override
	public String getText(Object element) {
		Object value = getCellValue(element);
		return value == null ? "" : value.toString();
	}

	@Override
	public Color getBackground(Object element) {
		if (IGridUIService.UNEDITABLE_CELL.equals(getStyleName(element))) {
			// The color is created once, on first use, from the current display, so this must run
			// on the UI thread; later calls reuse the same instance.
			if (uneditBackground == null) {
				uneditBackground = new Color(Display.getCurrent(), IGridUIService.UN_EDIT_BACKGROUND_COLOR);
			}
			return uneditBackground;
		}
		// Null keeps the table's default background for every style other than the uneditable one.
		return null;
	}
}
