/*
 * Adds keyboard and mouse behaviour to a GridTreeViewer's grid through plain SWT listeners.
 * gridTreeViewerEventRegist sends each GridEventType to its register method. Every register method
 * first marks the grid through firstRegist, so calling it again adds no second listener. The EDIT,
 * KEY_PRESS and tree listeners all handle KeyDown on the same grid and check isCellEditorActive,
 * so they step aside once editFocusCell has opened an editor. Tree expansion is not a
 * GridEventType and is registered only by calling registTreeEventSupport directly.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.grid.celleditor.IMECacheManager;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 表格视图的自定义事件：键盘进入编辑、回车与 Tab 在单元格间移动、滚轮时结束编辑、树节点的展开收起。
 */
public class GridTreeViewerCustomEventUtil {

	/**
	 * 可注册的事件类型
	 */
	public enum GridEventType {
		/** 键盘（F2、回车、直接输入）进入单元格编辑 */
		EDIT,
		/** 方向键以外的按键处理：Esc 取消编辑 */
		KEY_PRESS,
		/** 滚轮滚动前结束编辑 */
		MOUSE_WHEEL,
		/** Tab 在单元格间移动，不把焦点移出表格 */
		TRAVERSE
	}

	/**
	 * 注册全部常用事件：编辑、按键、滚轮、Tab
	 */
	public static void gridTreeViewerEventRegist(GridTreeViewer viewer) {
		// values() holds every constant, so this registers all four types but not the tree keys.
		gridTreeViewerEventRegist(viewer, GridEventType.values());
	}

	/**
	 * 注册指定的事件
	 */
	public static void gridTreeViewerEventRegist(GridTreeViewer viewer, GridEventType[] types) {
		if (viewer == null || types == null) {
			return;
		}
		for (GridEventType type : types) {
			switch (type) {
			case EDIT:
				registEditEventSupport(viewer);
				break;
			case KEY_PRESS:
				addKeyPressEvent(viewer);
				break;
			case MOUSE_WHEEL:
				mouseWheelEventHandle(viewer);
				break;
			case TRAVERSE:
				addTraverseEvent(viewer);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 某类事件在表格上只注册一次
	 *
	 * @return 本次是否需要注册
	 */
	private static boolean firstRegist(Grid grid, String type) {
		// The marker is stored in the grid's own data, so it lasts as long as the grid. For
		// example, the key for EDIT is this class's name followed by .EDIT.
		String key = GridTreeViewerCustomEventUtil.class.getName() + "." + type;
		if (grid.getData(key) != null) {
			return false;
		}
		grid.setData(key, Boolean.TRUE);
		return true;
	}

	/**
	 * 键盘进入编辑：F2 编辑焦点单元格；直接输入文字时把输入的字符带入编辑器
	 */
	public static void registEditEventSupport(final GridTreeViewer viewer) {
		final Grid grid = viewer.getGrid();
		if (!firstRegist(grid, "EDIT")) {
			return;
		}
		grid.addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (viewer.isCellEditorActive()) {
					return;
				}
				// A typed key is a printable character above space that is not Delete and has no
				// Ctrl or Alt. Shift is allowed, so capitals and symbols start editing too.
				boolean typed = e.character > ' ' && e.character != SWT.DEL && (e.stateMask & (SWT.CTRL | SWT.ALT)) == 0;
				if (e.keyCode == SWT.F2 || typed) {
					if (typed) {
						// The character is stored before the editor opens so it can carry it as
						// the first input. It is cleared again when no editor opened.
						IMECacheManager.input = String.valueOf(e.character);
					}
					if (editFocusCell(viewer)) {
						// Cancelling the event stops the grid from also handling the key once the
						// editor has taken it.
						e.doit = false;
					} else {
						IMECacheManager.clearCache();
					}
				}
			}
		});
	}

	/**
	 * 编辑焦点单元格
	 *
	 * @return 是否进入了编辑
	 */
	public static boolean editFocusCell(GridTreeViewer viewer) {
		Grid grid = viewer.getGrid();
		Point focus = grid.getFocusCell();
		GridItem item = grid.getFocusItem();
		// focus.x is the column index; a negative value means there is no focus column.
		if (focus == null || item == null || focus.x < 0) {
			return false;
		}
		Object element = item.getData();
		if (element == null) {
			return false;
		}
		viewer.editElement(element, focus.x);
		// editElement opens nothing when the column's editing support refuses the row, so the
		// result is read back from the viewer.
		return viewer.isCellEditorActive();
	}

	/**
	 * 按键：Esc 取消编辑
	 */
	public static void addKeyPressEvent(final GridTreeViewer viewer) {
		if (!firstRegist(viewer.getGrid(), "KEY_PRESS")) {
			return;
		}
		viewer.getGrid().addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.keyCode == SWT.ESC && viewer.isCellEditorActive()) {
					viewer.cancelEditing();
				}
			}
		});
	}

	/**
	 * Tab 在单元格间移动（Shift+Tab 反向），到行尾换到下一行；焦点不移出表格
	 */
	public static void addTraverseEvent(final GridTreeViewer viewer) {
		final Grid grid = viewer.getGrid();
		if (!firstRegist(grid, "TRAVERSE")) {
			return;
		}
		grid.addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.detail != SWT.TRAVERSE_TAB_NEXT && e.detail != SWT.TRAVERSE_TAB_PREVIOUS) {
					return;
				}
				// Setting doit to false keeps the traversal from moving focus to the next control.
				e.doit = false;
				moveFocusCell(grid, e.detail == SWT.TRAVERSE_TAB_NEXT);
			}
		});
	}

	/**
	 * 焦点单元格移到下一个（上一个）可见列，越过行尾（行首）时换行
	 */
	public static void moveFocusCell(Grid grid, boolean forward) {
		Point focus = grid.getFocusCell();
		int rowCount = grid.getItemCount();
		int colCount = grid.getColumnCount();
		if (focus == null || rowCount == 0 || colCount == 0) {
			return;
		}
		// A negative focus row starts the search from row 0.
		int row = Math.max(focus.y, 0);
		int col = focus.x;
		// Steps one cell at a time in reading order and wraps at both ends. With 3 columns,
		// forward from (2, 0) goes to (0, 1), and forward from the last cell of the last row goes
		// to (0, 0). The guard of rowCount times colCount steps ends the search even when no cell
		// is visible.
		for (int guard = 0; guard < rowCount * colCount; guard++) {
			col += forward ? 1 : -1;
			if (col >= colCount) {
				col = 0;
				row = row + 1 >= rowCount ? 0 : row + 1;
			} else if (col < 0) {
				col = colCount - 1;
				row = row - 1 < 0 ? rowCount - 1 : row - 1;
			}
			if (grid.getColumn(col).getVisible() && grid.getItem(row).isVisible()) {
				break;
			}
		}
		// The old selection is cleared so only the new cell stays selected.
		grid.deselectAll();
		grid.setFocusColumn(grid.getColumn(col));
		grid.setFocusItem(grid.getItem(row));
		grid.selectCell(new Point(col, row));
		grid.showItem(grid.getItem(row));
	}

	/**
	 * 滚轮滚动时先结束编辑（编辑器把值写回），避免编辑框停在原处
	 */
	public static void mouseWheelEventHandle(final GridTreeViewer viewer) {
		final Grid grid = viewer.getGrid();
		if (!firstRegist(grid, "MOUSE_WHEEL")) {
			return;
		}
		grid.addListener(SWT.MouseWheel, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (viewer.isCellEditorActive()) {
					// Giving the grid focus takes focus away from the editor control.
					grid.setFocus();
				}
			}
		});
	}

	/**
	 * 树表格的展开收起：右方向键或“+”展开、左方向键或“-”收起焦点行
	 */
	public static void registTreeEventSupport(final GridTreeViewer viewer) {
		if (!firstRegist(viewer.getGrid(), "TREE")) {
			return;
		}
		viewer.getGrid().addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (viewer.isCellEditorActive()) {
					return;
				}
				// Ctrl is required with the arrow keys, so plain arrows are left to the grid.
				boolean expand = e.character == '+' || e.keyCode == SWT.KEYPAD_ADD
						|| (e.keyCode == SWT.ARROW_RIGHT && (e.stateMask & SWT.CTRL) != 0);
				boolean collapse = e.character == '-' || e.keyCode == SWT.KEYPAD_SUBTRACT
						|| (e.keyCode == SWT.ARROW_LEFT && (e.stateMask & SWT.CTRL) != 0);
				if (!expand && !collapse) {
					return;
				}
				// Uses the first selected element, not the focus cell's row.
				Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
				if (element == null) {
					return;
				}
				viewer.setExpandedState(element, expand);
				e.doit = false;
			}
		});
	}
}
