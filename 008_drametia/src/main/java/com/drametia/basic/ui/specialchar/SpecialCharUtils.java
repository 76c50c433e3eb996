/*
 * Decides whether a grid's focus cell can take a special character, appends one to that cell's row
 * value, or inserts one at a text box's caret. Every grid method first runs canInsert(Grid). Later
 * calls to getFocusCell() and getItem(focus.y) can therefore assume a valid row that holds data.
 */
package com.drametia.basic.ui.specialchar;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

/**
 * 在表格单元格、文本框中插入特殊字符。
 */
public class SpecialCharUtils {

	private SpecialCharUtils() {
	}

	/**
	 * @param grid 表格
	 * @return 表格是否有焦点单元格
	 */
	public static boolean canInsert(Grid grid) {
		if (grid == null || grid.isDisposed()) {
			return false;
		}
		Point focus = grid.getFocusCell();
		// In a focus cell x is the column and y the row. A negative value, or a row at or beyond
		// getItemCount(), rejects the cell before getItem is called.
		if (focus == null || focus.x < 0 || focus.y < 0 || focus.y >= grid.getItemCount()) {
			return false;
		}
		GridItem item = grid.getItem(focus.y);
		return item != null && item.getData() != null;
	}

	/**
	 * @param grid       表格
	 * @param columnList 表格的列（与表格列同序）
	 * @return 焦点单元格所在列是否为可编辑的文字列
	 */
	public static boolean canInsert(Grid grid, List<ColumnProperty> columnList) {
		if (!canInsert(grid) || columnList == null) {
			return false;
		}
		int col = grid.getFocusCell().x;
		// Only the upper bound is checked here, because canInsert(grid) has already rejected a
		// negative x. With a 3-entry columnList, x = 3 or 4 gives false.
		if (col >= columnList.size()) {
			return false;
		}
		ColumnProperty column = columnList.get(col);
		// A null column type counts as text, so a column with no declared type still accepts the
		// character.
		return column != null && column.isEditable() && (column.getType() == null || column.getType() == String.class);
	}

	/**
	 * 在焦点行对象的字段值后追加特殊字符（只处理文字值）
	 * 
	 * @param grid        表格
	 * @param fieldName   字段名
	 * @param dataViewer  行对象的数据视图
	 * @param specialChar 特殊字符
	 */
	public static void insertSpecialChar(Grid grid, String fieldName, AbstractDataViewer dataViewer,
			String specialChar) {
		if (!canInsert(grid) || dataViewer == null || fieldName == null || specialChar == null) {
			return;
		}
		Object element = grid.getItem(grid.getFocusCell().y).getData();
		Object value = dataViewer.getFieldEditValue(element, fieldName);
		// Non-text values are left unchanged and no error is raised. A null value counts as "", so
		// "abc" becomes "abc" plus the character and null becomes the character alone. The
		// character always goes at the end of the value, never at a caret position.
		if (value == null || value instanceof String) {
			String text = value == null ? "" : (String) value;
			dataViewer.setFieldValue(element, fieldName, text + specialChar);
		}
	}

	/**
	 * 在文本框的光标处插入特殊字符（替换选中的文字）
	 * 
	 * @param text        文本框
	 * @param specialChar 特殊字符
	 */
	public static void insertSpecialChar(Text text, String specialChar) {
		if (text == null || text.isDisposed() || specialChar == null || !text.getEditable()) {
			return;
		}
		// Text.insert replaces the current selection, or inserts at the caret when nothing is
		// selected.
		text.insert(specialChar);
	}
}
