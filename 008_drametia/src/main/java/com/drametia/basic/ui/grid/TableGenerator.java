/*
 * Builds the columns of a plain TableViewer from a list of column properties and gives each column
 * a TableCompositeLabelProvider. All providers share this generator's data viewer map, so row
 * types registered through registDataViewer are picked up when cells are painted, whether they
 * were registered before or after generateColumns. The created columns are kept by field name, in
 * column order.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 普通表格（TableViewer）的列生成器：按列属性生成表格列，每列配上读取注册数据显示器的标签提供器
 */
public class TableGenerator {

	protected TableViewer tableViewer;

	protected List<ColumnProperty> columnList;

	private final Map<Class<?>, AbstractDataViewer> dataViewers = new HashMap<Class<?>, AbstractDataViewer>();

	/** 字段名 → 列视图，按列的顺序 */
	private final Map<String, TableViewerColumn> columnViewers = new LinkedHashMap<String, TableViewerColumn>();

	public TableGenerator(TableViewer tableViewer, List<ColumnProperty> columnList) {
		this.tableViewer = tableViewer;
		this.columnList = columnList == null ? new ArrayList<ColumnProperty>() : columnList;
	}

	public List<ColumnProperty> getColumnList() {
		return columnList;
	}

	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		return dataViewers;
	}

	public Map<String, TableViewerColumn> getColumnViewers() {
		return columnViewers;
	}

	/**
	 * 注册某类行对象的数据显示器
	 */
	public void registDataViewer(Class<?> type, AbstractDataViewer dataViewer) {
		// A later registration for the same class replaces the earlier one.
		dataViewers.put(type, dataViewer);
	}

	/**
	 * 按列属性生成全部列（不显示的列宽度为 0、不可调整）
	 */
	public void generateColumns() {
		// Each call adds a whole new set of columns to the table, so it is meant to run once.
		for (ColumnProperty property : columnList) {
			int alignment = SWT.LEFT;
			// Alignment text is matched ignoring case; null or any other value stays left-aligned.
			if ("right".equalsIgnoreCase(property.getAlignment())) {
				alignment = SWT.RIGHT;
			} else if ("center".equalsIgnoreCase(property.getAlignment())) {
				alignment = SWT.CENTER;
			}
			TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, alignment);
			TableColumn column = viewerColumn.getColumn();
			column.setText(property.getTitle() == null ? "" : property.getTitle());
			// Hidden columns stay in the table with width 0 and cannot be dragged open.
			column.setWidth(property.isVisible() ? property.getWidth() : 0);
			column.setResizable(property.isVisible());
			TableCompositeLabelProvider labelProvider = new TableCompositeLabelProvider(property.getFieldName(), tableViewer, dataViewers);
			// Without a style name the provider keeps its default regular-cell style.
			if (property.getStyleName() != null) {
				labelProvider.setStyleName(property.getStyleName());
			}
			viewerColumn.setLabelProvider(labelProvider);
			// A column with no field name is keyed by the map size at that moment; for example,
			// when two columns are already stored, the key is "2".
			columnViewers.put(property.getFieldName() == null ? String.valueOf(columnViewers.size()) : property.getFieldName(), viewerColumn);
		}
	}
}
