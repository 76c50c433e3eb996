/*
 * Toggles the lock state of every grid column that holds a selected cell. The public method maps
 * each such column to its configured field name and editable flag by matching the header text
 * against the ColumnProperty titles. The private method then wraps the column's current editing
 * support and label provider in ColumnEditingSupport and ColumnLockLabelProvider, which store the
 * inverted state. The viewer is refreshed once at the end so the cells repaint.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.graphics.Point;

public class ColumnControlManager {

	/**
	 * 列信息是否锁定操作
	 * 
	 * @param gridTreeViewer
	 * @param dataViewers
	 * @param columnList
	 */
	public static void changeColumnState(GridTreeViewer gridTreeViewer, Map<Class<?>, AbstractDataViewer> dataViewers, List<ColumnProperty> columnList) {
		// Exceptions are printed and swallowed; one thrown midway leaves the columns already
		// handled toggled and skips the refresh.
		try {
			Point[] points = gridTreeViewer.getGrid().getCellSelection();
			// 如果没有选择
			if (points == null || points.length == 0) {
				DialogAssistant.openInfomation("请选择需要锁定或解锁的列！");
				return;
			}
			// 状态改变
			Set<Integer> toggledColumns = new HashSet<Integer>();
			for (int i = 0; i < points.length; i++) {
				// points[i].x is the column index of a selected cell. Each column is toggled
				// once, however many of its cells are selected.
				if (!toggledColumns.add(points[i].x)) {
					continue;
				}
				GridColumn column = gridTreeViewer.getGrid().getColumn(points[i].x);
				String fieldName = null;
				boolean isEditable = false;
				// Header text is the only link to the configuration; with no matching title,
				// fieldName stays null and isEditable false, and the column is still toggled.
				for (int j = 0; j < columnList.size(); j++) {
					if (columnList.get(j).getTitle().equals(column.getText())) {
						fieldName = columnList.get(j).getFieldName();
						isEditable = columnList.get(j).isEditable();
						break;
					}
				}
				changeColumnState(column, isEditable, gridTreeViewer, fieldName, dataViewers);
			}
			gridTreeViewer.refresh();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 改变列的状态
	 * 
	 * @param column
	 * @param isEditable
	 * @param gridTreeViewer
	 * @param fieldName
	 * @param dataViewers
	 */
	private static void changeColumnState(GridColumn column, boolean isEditable, GridTreeViewer gridTreeViewer, String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		// 新的编辑控件和样式控件
		ColumnEditingSupport newEditingSupport = null;
		DefaultColumnLabelProvider lockLabelProvider = null;

		// 列的视图。
		GridViewerColumn viewerColumn = (GridViewerColumn) column.getData("org.eclipse.jface.columnViewer");
		// 原来的编辑控件
		EditingSupport oldEditingSupport = viewerColumn.getEditingSupportex();
		// 获取原来列的可编辑支持或者可编辑状态
		if (oldEditingSupport instanceof ColumnEditingSupport) {
			// On a repeat toggle the previous wrapper's stored state replaces the configured flag,
			// so every call flips the current state rather than the configured one.
			isEditable = ((ColumnEditingSupport) oldEditingSupport).isEditable();
		}
		// 编辑功能重新封装
		newEditingSupport = new ColumnEditingSupport(gridTreeViewer, oldEditingSupport, isEditable, fieldName);
		// The constructor negates its flag, so this reads back the new state: a configured
		// editable column yields false and gets the uneditable style.
		isEditable = newEditingSupport.isEditable();
		// 新的显示功能生成
		lockLabelProvider = new ColumnLockLabelProvider(viewerColumn.getLabelProvider(), isEditable, fieldName, dataViewers);
		if (isEditable) {
			// 可编辑
			lockLabelProvider.setStyleName("REGULAR_CELL");
		} else {
			// 不可编辑
			lockLabelProvider.setStyleName("UNEDITABLE_CELL");
		}

		// 设置新的显示功能和编辑功能
		viewerColumn.setLabelProvider(lockLabelProvider);
		viewerColumn.setEditingSupport(newEditingSupport);
	}

}
