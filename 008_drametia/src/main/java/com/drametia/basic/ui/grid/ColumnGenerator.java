/*
 * Turns a grid scheme's column list into Nebula grid columns on one GridTreeViewer. Each column
 * gets a label provider, and each editable non-checkbox column also gets an editing support. Both
 * share this generator's class-to-data-viewer map by reference, so viewers registered later still
 * affect existing columns. Generated columns are tracked in three collections: field name to
 * column viewer, field name to property, and a list in display order. generateColumns first
 * disposes whatever it built before. One grid listener writes checkbox clicks back through the
 * data viewers, and a static weak set of viewers lets cancelEdit close open editors on every grid.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.CheckColumnLabelProvider;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 表格列生成器：按表格方案（{@link GridProperty}）的列属性在表格上生成列，
 * 每列配上标签提供器（读取注册的数据显示器）和编辑支持（可编辑列）。
 * <p>
 * 用法：new ColumnGenerator(viewer, gridProperty)，registDataViewer(行对象的类, 数据显示器)，generateColumns()。
 * 数据显示器可以在生成列之后再注册，各列共用同一个数据显示器表。
 */
public class ColumnGenerator {

	/** 生成过列的表格视图，用于结束正在进行的单元格编辑 */
	private static final Set<GridTreeViewer> VIEWERS = java.util.Collections
			.newSetFromMap(new java.util.WeakHashMap<GridTreeViewer, Boolean>());

	protected GridTreeViewer gridTreeViewer;

	protected GridProperty gridProperty;

	/** 行对象的类 → 数据显示器 */
	private Map<Class<?>, AbstractDataViewer> dataViewers = new HashMap<Class<?>, AbstractDataViewer>();

	/** 字段名 → 列视图，按列的顺序 */
	private Map<String, GridViewerColumn> columnViewers = new LinkedHashMap<String, GridViewerColumn>();

	/** 字段名 → 列属性 */
	private Map<String, ColumnProperty> columnPropertys = new LinkedHashMap<String, ColumnProperty>();

	/** 生成的列视图，按列的顺序 */
	private List<GridViewerColumn> gridViewerColumnList = new ArrayList<GridViewerColumn>();

	/** 不生成的字段 */
	private Set<String> unUseFields = new HashSet<String>();

	public ColumnGenerator(GridTreeViewer gridTreeViewer, GridProperty gridProperty) {
		this.gridTreeViewer = gridTreeViewer;
		// A null scheme becomes an empty GridProperty, so generateColumns then produces no columns
		// instead of failing.
		this.gridProperty = gridProperty == null ? new GridProperty() : gridProperty;
		if (gridTreeViewer != null) {
			// The weak-keyed set lets viewers be garbage-collected without explicit removal.
			// Access is synchronized because the set is static and shared by every generator.
			synchronized (VIEWERS) {
				VIEWERS.add(gridTreeViewer);
			}
		}
	}

	/**
	 * 结束所有表格上正在进行的单元格编辑（撤销、恢复等命令执行前调用，避免编辑器把旧值写回）
	 */
	public static void cancelEdit() {
		List<GridTreeViewer> viewers;
		synchronized (VIEWERS) {
			// The set is copied under the lock and the copy is iterated, so the loop runs without
			// holding the lock.
			viewers = new ArrayList<GridTreeViewer>(VIEWERS);
		}
		for (GridTreeViewer viewer : viewers) {
			if (viewer.getControl() != null && !viewer.getControl().isDisposed() && viewer.isCellEditorActive()) {
				viewer.cancelEditing();
			}
		}
	}

	public GridTreeViewer getViewer() {
		return gridTreeViewer;
	}

	/**
	 * 换一个表格方案；之后调用 {@link #generateColumns()} 按新方案生成列
	 */
	public void setGridProperty(GridProperty gridProperty) {
		this.gridProperty = gridProperty == null ? new GridProperty() : gridProperty;
	}

	public void setUnUseFields(Set<String> unUseFields) {
		// The set is copied, so later changes to the caller's set do not affect generation. It is
		// consulted only when generateColumns runs.
		this.unUseFields = unUseFields == null ? new HashSet<String>() : new HashSet<String>(unUseFields);
	}

	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		// Returns the live map shared with every label provider and editing support, so writing to
		// it changes what existing columns show and edit.
		return dataViewers;
	}

	/**
	 * 注册某类行对象的数据显示器
	 */
	public void registDataViewer(Class<?> type, AbstractDataViewer dataViewer) {
		dataViewers.put(type, dataViewer);
	}

	/**
	 * 注册一组数据显示器
	 */
	public void registDataViewer(Map<Class<?>, AbstractDataViewer> viewers) {
		if (viewers != null) {
			dataViewers.putAll(viewers);
		}
	}

	/**
	 * 取某类行对象的数据显示器（找不到类本身时找父类、接口的）
	 */
	public AbstractDataViewer getDataViewer(Class<?> type) {
		return GridUtil.findDataViewer(dataViewers, type);
	}

	/**
	 * @return 字段名 → 列视图
	 */
	public Map<String, GridViewerColumn> getColumnViewers() {
		return columnViewers;
	}

	/**
	 * @return 字段名 → 列属性
	 */
	public Map<String, ColumnProperty> getColumnPropertys() {
		return columnPropertys;
	}

	/**
	 * @return 生成的列的列属性，按列的顺序
	 */
	public List<ColumnProperty> getColumnList() {
		// This is a copy in map insertion order, which for generateColumns is scheme order. A
		// column added by creatGridColumn is appended here even when it was inserted at an index
		// in the grid.
		return new ArrayList<ColumnProperty>(columnPropertys.values());
	}

	/**
	 * @return 同 {@link #getColumnList()}
	 */
	public List<ColumnProperty> getColumnPropertyList() {
		return getColumnList();
	}

	public List<GridViewerColumn> getGridViewerColumnList() {
		return gridViewerColumnList;
	}

	/**
	 * @return 字段对应的表格列，没有为 null
	 */
	public GridColumn getColByField(String fieldName) {
		GridViewerColumn viewerColumn = columnViewers.get(fieldName);
		return viewerColumn == null ? null : viewerColumn.getColumn();
	}

	/**
	 * @return 标题对应的字段名，没有为 null
	 */
	public String findColumnName(String title) {
		if (title == null) {
			return null;
		}
		for (ColumnProperty property : columnPropertys.values()) {
			if (title.equals(property.getTitle())) {
				return property.getFieldName();
			}
		}
		return null;
	}

	/**
	 * @return 表格中标题为 title 的列的序号，没有为 -1
	 */
	public int getColumnIndex(GridTreeViewer viewer, String title) {
		if (viewer == null || title == null) {
			return -1;
		}
		GridColumn[] columns = viewer.getGrid().getColumns();
		for (int i = 0; i < columns.length; i++) {
			if (title.equals(columns[i].getText())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 隐藏不用的字段对应的列
	 */
	public void hideUnUseField(Grid grid) {
		for (GridColumn column : grid.getColumns()) {
			if (column.getFieldName() != null && unUseFields.contains(column.getFieldName())) {
				column.setVisible(false);
			}
		}
	}

	/**
	 * 给某字段的列设置编辑支持
	 */
	public void setEditingSupport(String fieldName, EditingSupport editingSupport) {
		GridViewerColumn viewerColumn = columnViewers.get(fieldName);
		if (viewerColumn != null) {
			viewerColumn.setEditingSupport(editingSupport);
		}
	}

	/**
	 * 按表格方案生成全部列。再次调用时先去掉上次生成的列。
	 */
	public void generateColumns() {
		// Removes the previous columns, their groups and the three tracking collections, but keeps
		// the registered data viewers and the unused-field set.
		removeGeneratedColumns();
		Grid grid = gridTreeViewer.getGrid();
		// hookCheckListener is guarded by a flag, so repeated generation adds only one listener
		// per generator.
		hookCheckListener(grid);
		GridColumnGroup lastGroup = null;
		String lastGroupName = null;
		// The tree expand and collapse handles go on the first generated column, and only when the
		// grid has no other columns. After removeGeneratedColumns, an otherwise empty grid
		// qualifies again.
		boolean first = grid.getColumnCount() == 0;
		for (ColumnProperty property : gridProperty.getColumns()) {
			if (property.getFieldName() != null && unUseFields.contains(property.getFieldName())) {
				continue;
			}
			String groupName = property.getGroup();
			GridColumn column;
			if (groupName != null && groupName.length() > 0) {
				// Consecutive columns with the same group name share one GridColumnGroup, and a
				// different name or an ungrouped column ends the run. For example, the groups A,
				// A, none, A produce two separate groups, both titled A.
				if (lastGroup == null || lastGroup.isDisposed() || !groupName.equals(lastGroupName)) {
					lastGroup = new GridColumnGroup(grid, SWT.NONE);
					lastGroup.setText(groupName);
					lastGroupName = groupName;
				}
				column = new GridColumn(lastGroup, columnStyle(property));
			} else {
				lastGroup = null;
				lastGroupName = null;
				column = new GridColumn(grid, columnStyle(property));
			}
			GridViewerColumn viewerColumn = configColumn(column, property);
			if (first) {
				column.setTree(true);
				first = false;
			}
			register(property, viewerColumn, -1);
		}
	}

	/**
	 * 按列属性在表格的 index 位置生成一列（index 超出范围时加在最后），列属性有分组时放入分组
	 */
	public GridViewerColumn creatGridColumn(ColumnProperty property, int index) {
		Grid grid = gridTreeViewer.getGrid();
		int count = grid.getColumnCount();
		GridColumn column = index < 0 || index >= count ? new GridColumn(grid, columnStyle(property))
				: new GridColumn(grid, columnStyle(property), index);
		String groupName = property.getGroup();
		if (groupName != null && groupName.length() > 0) {
			// 放入分组：紧挨在左边的列属于同名分组时并入该分组
			int at = grid.indexOf(column);
			// The new column joins its left neighbour's group only when that group has the same
			// text. Otherwise a new group is created, even if a same-named group exists elsewhere.
			GridColumnGroup group = at > 0 ? grid.getColumn(at - 1).getColumnGroup() : null;
			if (group == null || !groupName.equals(group.getText())) {
				group = new GridColumnGroup(grid, SWT.NONE);
				group.setText(groupName);
			}
			column.setGroup(group);
		}
		GridViewerColumn viewerColumn = configColumn(column, property);
		register(property, viewerColumn, index);
		return viewerColumn;
	}

	private void register(ColumnProperty property, GridViewerColumn viewerColumn, int index) {
		// A column without a field name is keyed by the current map size, for example "2" when two
		// columns are already registered. A repeated field name overwrites the earlier map
		// entries, while the list keeps both columns.
		String key = property.getFieldName() == null ? String.valueOf(columnViewers.size()) : property.getFieldName();
		columnViewers.put(key, viewerColumn);
		columnPropertys.put(key, property);
		if (index >= 0 && index <= gridViewerColumnList.size()) {
			gridViewerColumnList.add(index, viewerColumn);
		} else {
			gridViewerColumnList.add(viewerColumn);
		}
	}

	/**
	 * 设置列的标题、宽度、对齐、可见，配上标签提供器和编辑支持
	 */
	protected GridViewerColumn configColumn(GridColumn column, ColumnProperty property) {
		column.setText(property.getTitle() == null ? "" : property.getTitle());
		column.setWidth(property.getWidth());
		column.setFieldName(property.getFieldName());
		column.setAlignment(toAlignment(property.getAlignment(), property.getType()));
		column.setMoveable(false);
		column.setResizeable(true);
		column.setVisible(property.isVisible());
		GridViewerColumn viewerColumn = new GridViewerColumn(gridTreeViewer, column);
		String fieldName = property.getFieldName();
		if (property.isCheckBox()) {
			// Checkbox columns get no editing support. Their check state is toggled through the
			// grid itself, only when editable, and the listener from hookCheckListener writes it
			// back.
			column.setCheckable(property.isEditable());
			CheckColumnLabelProvider labelProvider = new CheckColumnLabelProvider(fieldName, dataViewers);
			labelProvider.setStyleName(property.getStyleName());
			viewerColumn.setLabelProvider(labelProvider);
		} else {
			DefaultColumnLabelProvider labelProvider = new DefaultColumnLabelProvider(fieldName, dataViewers);
			labelProvider.setStyleName(property.getStyleName());
			viewerColumn.setLabelProvider(labelProvider);
		}
		if (property.isEditable() && !property.isCheckBox()) {
			DefaultEditingSupport editingSupport = new DefaultEditingSupport(gridTreeViewer, fieldName, dataViewers);
			editingSupport.setColumnProperty(property);
			viewerColumn.setEditingSupport(editingSupport);
		}
		return viewerColumn;
	}

	/**
	 * 复选框列用 SWT.CHECK 风格
	 */
	private static int columnStyle(ColumnProperty property) {
		return property.isCheckBox() ? SWT.CHECK : SWT.NONE;
	}

	private static int toAlignment(String alignment, Class<?> type) {
		if (alignment != null) {
			// An explicit alignment always wins and is matched case-insensitively. Any other text,
			// such as "justify", gives left. Without an alignment, an Integer or int type is
			// right-aligned and a String type is left-aligned.
			if ("right".equalsIgnoreCase(alignment)) {
				return SWT.RIGHT;
			}
			if ("center".equalsIgnoreCase(alignment)) {
				return SWT.CENTER;
			}
			return SWT.LEFT;
		}
		// 没有指定时数值靠右
		if (type != null && (Number.class.isAssignableFrom(type) || type == double.class || type == int.class
				|| type == long.class || type == float.class)) {
			return SWT.RIGHT;
		}
		return SWT.LEFT;
	}

	/** 已在表格上注册勾选监听 */
	private boolean checkListenerHooked;

	/**
	 * 复选框列的勾选写回：由数据显示器把布尔值写回行对象（数据显示器可拒绝，刷新后显示原值），再按刷新方式刷新。
	 * 列的编辑支持只管单元格编辑器，不参与勾选。行对象没有这个字段时勾选留在表格上（调用方读 GridItem.getChecked()）
	 */
	private void hookCheckListener(final Grid grid) {
		if (checkListenerHooked) {
			return;
		}
		checkListenerHooked = true;
		grid.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Reacts only to check toggles on a GridItem with a valid column index. Columns
				// not created by this generator are ignored because they are not found in
				// gridViewerColumnList.
				if (e.detail != SWT.CHECK || !(e.item instanceof GridItem) || e.index < 0 || e.index >= grid.getColumnCount()) {
					return;
				}
				GridItem item = (GridItem) e.item;
				GridColumn column = grid.getColumn(e.index);
				GridViewerColumn viewerColumn = null;
				for (GridViewerColumn each : gridViewerColumnList) {
					if (each.getColumn() == column) {
						viewerColumn = each;
						break;
					}
				}
				if (viewerColumn == null) {
					return;
				}
				writeCheck(viewerColumn, item, e.index);
			}
		});
	}

	private void writeCheck(GridViewerColumn viewerColumn, GridItem item, int index) {
		Object element = item.getData();
		if (element == null) {
			return;
		}
		// The grid has already flipped the check state, so this reads the new value.
		boolean checked = item.getChecked(index);
		String fieldName = viewerColumn.getColumn().getFieldName();
		ColumnProperty property = fieldName == null ? null : columnPropertys.get(fieldName);
		AbstractDataViewer dataViewer = getDataViewer(element.getClass());
		if (property == null || !property.isEditable()) {
			// For a column that is not editable or has no known property, the previous check state
			// is restored.
			item.setChecked(index, !checked);
			return;
		}
		if (dataViewer == null) {
			// 行对象没有数据显示器：勾选只留在表格上
			return;
		}
		// The data viewer decides how much to redraw. TABLE refreshes every row, and any other
		// result updates only this row, which also shows the old value if the viewer refused the
		// change.
		AbstractDataViewer.RefreshType refreshType = dataViewer.setFieldValue(element, fieldName, Boolean.valueOf(checked));
		if (refreshType == AbstractDataViewer.RefreshType.TABLE) {
			gridTreeViewer.refresh();
		} else {
			gridTreeViewer.update(element, null);
		}
	}

	/**
	 * 去掉上次生成的列和列组
	 */
	private void removeGeneratedColumns() {
		// Groups are collected before the columns are disposed, while each column can still report
		// its group. A group is disposed only once it has no columns left, so groups that still
		// hold other columns survive.
		Set<GridColumnGroup> groups = new HashSet<GridColumnGroup>();
		for (Iterator<GridViewerColumn> it = gridViewerColumnList.iterator(); it.hasNext();) {
			GridColumn column = it.next().getColumn();
			if (!column.isDisposed()) {
				if (column.getColumnGroup() != null) {
					groups.add(column.getColumnGroup());
				}
				column.dispose();
			}
		}
		for (GridColumnGroup group : groups) {
			if (!group.isDisposed() && group.getColumns().length == 0) {
				group.dispose();
			}
		}
		gridViewerColumnList.clear();
		columnViewers.clear();
		columnPropertys.clear();
	}
}
