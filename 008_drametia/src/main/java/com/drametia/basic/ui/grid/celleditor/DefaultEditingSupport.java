/*
 * Editing support that routes every read and write of a cell through the data viewer registered
 * for the row object's class. getCellEditor returns an editor cached per upper-cased editor
 * context. initializeCellEditorValue converts the viewer's edit value to the type that editor
 * expects. setValue writes back only when the value really changed, then refreshes the row or the
 * whole viewer as the data viewer's returned RefreshType asks. Rows without a registered viewer
 * cannot be edited.
 */
package com.drametia.basic.ui.grid.celleditor;

import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer.RefreshType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 默认编辑支持：按行对象的类找到注册的数据显示器，取字段的编辑值放入单元格编辑器，
 * 编辑完成后由数据显示器写回（数据显示器可通过命令写回，以便撤销），再按它要求的方式刷新表格。
 * <p>
 * 默认编辑器按列属性的编辑器类型：CheckBox 为复选，PERCENT 为百分数，dialog 为对话框，其它为文本。
 */
public class DefaultEditingSupport extends EditingSupport {

	protected String fieldName;

	protected Map<Class<?>, AbstractDataViewer> dataViewers;

	protected ColumnProperty columnProperty;

	/** 表格视图（视图是表格视图时） */
	protected GridTreeViewer gridTreeViewer;

	/** 表格（视图是表格视图时） */
	protected Grid grid;

	/** 按编辑器类型缓存的默认编辑器 */
	private final Map<String, CellEditor> defaultEditors = new HashMap<String, CellEditor>();

	public DefaultEditingSupport(ColumnViewer viewer, String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(viewer);
		this.fieldName = fieldName;
		// A null map becomes empty, which makes canEdit false for every row; a given map is shared
		// by reference with whoever registers viewers on it.
		this.dataViewers = dataViewers == null ? new HashMap<Class<?>, AbstractDataViewer>() : dataViewers;
		// For any other ColumnViewer the grid fields stay null.
		if (viewer instanceof GridTreeViewer) {
			this.gridTreeViewer = (GridTreeViewer) viewer;
			this.grid = gridTreeViewer.getGrid();
		}
	}

	/**
	 * @return 表格，视图不是表格视图时为 null
	 */
	public Grid getGrid() {
		return grid;
	}

	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setColumnProperty(ColumnProperty columnProperty) {
		this.columnProperty = columnProperty;
	}

	/**
	 * 取某类行对象的数据显示器（找不到类本身时找父类、接口的）
	 */
	public AbstractDataViewer getDataViewer(Class<?> type) {
		return GridUtil.findDataViewer(dataViewers, type);
	}

	@Override
	public CellEditor getCellEditor(Object element) {
		// Without a column property or editor context the key is the empty string, which yields a
		// text editor; upper-casing makes "Percent" and "PERCENT" share one editor.
		String context = columnProperty == null || columnProperty.getEditorContext() == null ? ""
				: columnProperty.getEditorContext().toUpperCase();
		CellEditor editor = defaultEditors.get(context);
		// A cached editor whose control has been disposed is rebuilt, so one instance serves every
		// row of this column while its control lives.
		if (editor == null || editor.getControl() == null || editor.getControl().isDisposed()) {
			editor = createDefaultCellEditor(context, (Composite) getViewer().getControl());
			// A null editor, as for the checkbox context, is not cached, so each call asks
			// createDefaultCellEditor again.
			if (editor == null) {
				return null;
			}
			defaultEditors.put(context, editor);
			if (gridTreeViewer != null) {
				// 随表格一起销毁
				gridTreeViewer.addNewCellEditor(editor);
			}
		}
		return editor;
	}

	/**
	 * 按编辑器类型新建默认编辑器
	 */
	protected CellEditor createDefaultCellEditor(String context, Composite parent) {
		// Keys arrive already upper-cased from getCellEditor, so only upper-case names are
		// compared.
		if ("CHECKBOX".equals(context)) {
			// 复选框列由表格的勾选直接写回，不用编辑器
			return null;
		}
		if ("PERCENT".equals(context)) {
			return new PercentCellEditor(parent);
		}
		if ("DIALOG".equals(context)) {
			return new DialogCellEditorEx(parent);
		}
		// Any unknown context falls back to the text editor.
		return new TextCellEditorEx(parent);
	}

	/**
	 * 有数据显示器的行才可编辑
	 */
	@Override
	public boolean canEdit(Object element) {
		return element != null && getDataViewer(element.getClass()) != null;
	}

	/**
	 * @return 单元格的编辑值（数据显示器的编辑值）
	 */
	public Object getCellValue(Object element) {
		if (element == null) {
			return null;
		}
		AbstractDataViewer dataViewer = getDataViewer(element.getClass());
		return dataViewer == null ? null : dataViewer.getFieldEditValue(element, fieldName);
	}

	@Override
	public Object getValue(Object element) {
		Object value = getCellValue(element);
		// Missing values reach editors as an empty string.
		return value == null ? "" : value;
	}

	/**
	 * 由数据显示器写回，再按返回的刷新方式刷新
	 */
	@Override
	public void setValue(Object element, Object value) {
		if (element == null) {
			return;
		}
		AbstractDataViewer dataViewer = getDataViewer(element.getClass());
		if (dataViewer == null) {
			return;
		}
		// Comparing against the viewer's current edit value skips writes that change nothing, so
		// an edit that leaves the text untouched triggers neither setFieldValue nor a refresh.
		Object old = dataViewer.getFieldEditValue(element, fieldName);
		if (isSame(old, value)) {
			return;
		}
		RefreshType refreshType = dataViewer.setFieldValue(element, fieldName, value);
		refresh(element, refreshType);
	}

	private static boolean isSame(Object old, Object value) {
		// Null matches null or an empty string; otherwise values match by equals or by their
		// string form, so an Integer 5 and the text "5" count as the same.
		if (old == null) {
			return value == null || "".equals(value);
		}
		return old.equals(value) || value != null && old.toString().equals(value.toString());
	}

	/**
	 * 执行修改数据的命令：交给命令历史执行并记录，以便撤销、重做
	 *
	 * @return 执行结果
	 */
	public Result execute(ICommand command) {
		// Hands the command to the single CommandHistoryManager instance and returns its Result.
		return CommandHistoryManager.getInstance().execute(command);
	}

	/**
	 * 按刷新方式刷新表格
	 */
	protected void refresh(Object element, RefreshType refreshType) {
		// Null and NONE skip refreshing, as does a missing or disposed control.
		if (refreshType == null || refreshType == RefreshType.NONE) {
			return;
		}
		ColumnViewer viewer = getViewer();
		Control control = viewer.getControl();
		if (control == null || control.isDisposed()) {
			return;
		}
		// TABLE refreshes the whole viewer; every other type only updates this row's labels.
		if (refreshType == RefreshType.TABLE) {
			viewer.refresh();
		} else {
			viewer.update(element, null);
		}
	}

	/**
	 * 把编辑值转换为编辑器要的类型后放入编辑器：文本类编辑器为文字，下拉（序号）编辑器为选项序号，
	 * 复选编辑器为布尔
	 */
	@Override
	public void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		// getValue has already replaced null with an empty string before the conversion.
		Object value = getValue(cell.getElement());
		cellEditor.setValue(adaptValue(cellEditor, value));
	}

	/**
	 * @return 转换为编辑器要的类型的值
	 */
	protected Object adaptValue(CellEditor cellEditor, Object value) {
		if (cellEditor instanceof ComboBoxCellEditor) {
			// For index-based combos an Integer is taken as the index, and anything else is
			// matched to an item by text. For example, items {"A","B"} with value "B" give 1,
			// while "C" gives -1, meaning no selection.
			if (value instanceof Integer) {
				return value;
			}
			String[] items = ((ComboBoxCellEditor) cellEditor).getItems();
			String text = value == null ? "" : value.toString();
			for (int i = 0; i < items.length; i++) {
				if (items[i].equals(text)) {
					return Integer.valueOf(i);
				}
			}
			return Integer.valueOf(-1);
		}
		if (cellEditor instanceof CheckboxCellEditor) {
			// After trimming, "true" in any case, "1" or "是" checks the box; anything else,
			// including empty text, leaves it unchecked.
			if (value instanceof Boolean) {
				return value;
			}
			String text = value == null ? "" : value.toString().trim();
			return Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text) || "是".equals(text));
		}
		if (cellEditor instanceof TextCellEditor || cellEditor instanceof ComboBoxTextCellEditor) {
			// Finite doubles and floats are written in plain notation without trailing zeros:
			// 1.0E10 becomes "10000000000" and 2.50 becomes "2.5". NaN and infinity fall through
			// to toString.
			if (value instanceof Double || value instanceof Float) {
				double d = ((Number) value).doubleValue();
				if (!Double.isNaN(d) && !Double.isInfinite(d)) {
					// 不用科学计数法
					return new java.math.BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
				}
			}
			return value == null ? "" : value.toString();
		}
		// Other editors, such as the dialog-based ones, receive the value unchanged.
		return value;
	}

	@Override
	public void saveCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		super.saveCellEditorValue(cellEditor, cell);
	}
}
