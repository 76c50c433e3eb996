/*
 * Label provider for check-box columns. The text is always blanked, and the cell's value, read by
 * getCellValue, sets the grid item's check state for that column.
 */
package com.drametia.basic.ui.grid.column;

import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 复选列的标签提供器：单元格不显示文字，值为布尔（或“是”、“true”、“1”）时勾选单元格的复选框；
 * 读不到值（行对象没有这个字段，如只用来勾选行的“选”列）时保留单元格自己的勾选状态
 */
public class CheckColumnLabelProvider extends DefaultColumnLabelProvider {

	public CheckColumnLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}

	@Override
	public String getText(Object element) {
		return "";
	}

	@Override
	public void update(ViewerCell cell) {
		super.update(cell);
		// Blanks any text that the superclass update wrote.
		cell.setText("");
		Object value = getCellValue(cell.getElement());
		// A null value leaves the check state as the grid already has it.
		if (value != null && cell.getItem() instanceof GridItem) {
			((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), isChecked(value));
		}
	}

	private static boolean isChecked(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = value == null ? "" : value.toString().trim();
		// Values such as "0", "false" or "yes" leave the box unchecked, while "TRUE" and " 1 "
		// count as checked.
		return "true".equalsIgnoreCase(text) || "是".equals(text) || "1".equals(text);
	}
}
