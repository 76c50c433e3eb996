/*
 * Static helpers around a Nebula Grid and its GridTreeViewer. Rows are matched to model objects
 * through GridItem data, and findItem compares by identity. This lets refreshGrid record the
 * selected objects and the focus cell, refresh, then find the new items for the same objects
 * through resumeSelection. Selection helpers sort items by grid index so results follow on-screen
 * order. The cell helpers set focus and cell selection together. grid2Excel hands the grid to
 * SimpleGridExcelExporter after a save dialog.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.FileDialog;

/**
 * 表格工具：刷新并保持选中、按数据找行、取选中/勾选的数据、选中单元格、导出 Excel 等。
 */
public class GridUtil {

	/** JFace 列视图记在表格列上的键（ViewerColumn 构造时写入） */
	private static final String COLUMN_VIEWER_KEY = "org.eclipse.jface.columnViewer";

	/**
	 * 在数据显示器表中找某个类的显示器：先找类本身，再依次找父类、接口
	 */
	public static AbstractDataViewer findDataViewer(Map<Class<?>, AbstractDataViewer> dataViewers, Class<?> type) {
		if (dataViewers == null || type == null) {
			return null;
		}
		// The whole class chain is searched before any interface. For an ArrayList row, a viewer
		// registered for Object therefore wins over one registered for List.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			AbstractDataViewer viewer = dataViewers.get(c);
			if (viewer != null) {
				return viewer;
			}
		}
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				// Recursing on an interface checks the interface itself and then its
				// superinterfaces, since an interface has no superclass.
				AbstractDataViewer viewer = findDataViewer(dataViewers, i);
				if (viewer != null) {
					return viewer;
				}
			}
		}
		return null;
	}

	/**
	 * 刷新表格，刷新后恢复原来的焦点单元格和选中行（按数据找回）
	 */
	public static void refreshGrid(GridTreeViewer viewer) {
		if (viewer == null || viewer.getControl() == null || viewer.getControl().isDisposed()) {
			return;
		}
		Grid grid = viewer.getGrid();
		// Focus and selection are captured as model objects before the refresh, so they can be
		// matched against whatever items exist afterwards.
		Tuple<Point, Object> remInfo = rememberSelection(grid);
		List<Object> selected = new ArrayList<Object>();
		for (GridItem item : grid.getSelection()) {
			if (item.getData() != null) {
				selected.add(item.getData());
			}
		}
		// Redraw is off while items are rebuilt and reselected. The finally block turns it back on
		// even if refresh throws.
		grid.setRedraw(false);
		try {
			viewer.refresh();
			List<GridItem> items = new ArrayList<GridItem>();
			for (Object data : selected) {
				GridItem item = findItem(grid, data);
				if (item != null) {
					items.add(item);
				}
			}
			// If none of the selected objects survive, the selection left by refresh is kept.
			if (!items.isEmpty()) {
				grid.setSelection(items.toArray(new GridItem[0]));
			}
			resumeSelection(grid, remInfo.right(), remInfo.left());
		} finally {
			grid.setRedraw(true);
		}
	}

	/**
	 * 刷新表格，同 {@link #refreshGrid(GridTreeViewer)}
	 */
	public static void gridRefresh(GridTreeViewer viewer) {
		refreshGrid(viewer);
	}

	/**
	 * 记住焦点单元格和焦点行的数据
	 *
	 * @return 左为焦点单元格（列, 行），右为焦点行的数据
	 */
	public static Tuple<Point, Object> rememberSelection(Grid grid) {
		Point focus = grid.getFocusCell();
		GridItem item = grid.getFocusItem();
		// A copy of the focus point is kept, so later changes to the grid's focus cannot alter the
		// remembered cell.
		return new Tuple<Point, Object>(focus == null ? null : new Point(focus.x, focus.y), item == null ? null : item.getData());
	}

	/**
	 * 恢复焦点：先按数据找行，找不到时按原来的行号（超出时取最后一行）
	 */
	public static void resumeSelection(Grid grid, Object data, Point cell) {
		if (grid == null || grid.isDisposed() || grid.getItemCount() == 0) {
			return;
		}
		GridItem item = data == null ? null : findItem(grid, data);
		int row;
		if (item != null) {
			row = grid.indexOf(item);
		} else if (cell != null && cell.y >= 0) {
			// Falls back to the old row number, clamped to the last row. For example, focus on row
			// 7 with 5 rows left restores row 4.
			row = Math.min(cell.y, grid.getItemCount() - 1);
			item = grid.getItem(row);
		} else {
			return;
		}
		// A column out of range becomes the first visible column. If every column is hidden that
		// gives -1, and then only the row is focused.
		int col = cell == null || cell.x < 0 || cell.x >= grid.getColumnCount() ? getFirstVisbleColumn(grid) : cell.x;
		grid.setFocusItem(item);
		// select adds to the current selection, so rows restored by refreshGrid stay selected.
		if (!grid.isSelected(item)) {
			grid.select(row);
		}
		if (col >= 0) {
			grid.setFocusColumn(grid.getColumn(col));
			grid.setCellSelection(new Point(col, row));
		}
		grid.showItem(item);
	}

	/**
	 * @return 数据为 data 的行（同一对象），没有为 null
	 */
	public static GridItem findItem(Grid grid, Object data) {
		if (grid == null || data == null) {
			return null;
		}
		for (GridItem item : grid.getItems()) {
			// Compares by identity, not equals, so two equal objects in different rows stay
			// distinct.
			if (item.getData() == data) {
				return item;
			}
		}
		return null;
	}

	/**
	 * @return 数据为 data 的行（同一对象优先，其次相等的对象），没有为 null
	 */
	public static GridItem getItemByData(Grid grid, Object data) {
		GridItem item = findItem(grid, data);
		// Falls back to the first row whose data equals the object only when no row holds the same
		// object.
		if (item != null || grid == null || data == null) {
			return item;
		}
		for (GridItem each : grid.getItems()) {
			if (data.equals(each.getData())) {
				return each;
			}
		}
		return null;
	}

	/**
	 * @return 选中行中某类的数据，按行的顺序
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getSelectItems(Grid grid, Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (grid == null) {
			return result;
		}
		List<GridItem> items = new ArrayList<GridItem>();
		for (GridItem item : grid.getSelection()) {
			items.add(item);
		}
		// Sorting by grid index makes the result follow row order, whatever order getSelection
		// returns.
		sortByIndex(grid, items);
		for (GridItem item : items) {
			// Rows with null data or data of another type are skipped.
			if (type.isInstance(item.getData())) {
				result.add((T) item.getData());
			}
		}
		return result;
	}

	/**
	 * @return 勾选行中某类的数据，按行的顺序
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getCheckItems(Grid grid, Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (grid == null) {
			return result;
		}
		for (GridItem item : grid.getItems()) {
			if (item.getChecked() && type.isInstance(item.getData())) {
				result.add((T) item.getData());
			}
		}
		return result;
	}

	/**
	 * @return 第一个选中的行（按界面顺序），没有为 null
	 */
	public static GridItem getFirstSelectItem(GridTreeViewer viewer) {
		List<GridItem> items = getSelectedItemsByUIOrder(viewer);
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * @return 选中的行，按界面上从上到下的顺序
	 */
	public static List<GridItem> getSelectedItemsByUIOrder(GridTreeViewer viewer) {
		Grid grid = viewer.getGrid();
		List<GridItem> items = new ArrayList<GridItem>();
		for (GridItem item : grid.getSelection()) {
			items.add(item);
		}
		sortByIndex(grid, items);
		return items;
	}

	/**
	 * @return 选中行的行号，从小到大
	 */
	public static List<Integer> getSelectedIndexByUIOrder(GridTreeViewer viewer) {
		Grid grid = viewer.getGrid();
		List<Integer> result = new ArrayList<Integer>();
		for (GridItem item : getSelectedItemsByUIOrder(viewer)) {
			result.add(grid.indexOf(item));
		}
		return result;
	}

	private static void sortByIndex(final Grid grid, List<GridItem> items) {
		items.sort((a, b) -> Integer.compare(grid.indexOf(a), grid.indexOf(b)));
	}

	/**
	 * @return 第一个可见列的序号，没有为 -1
	 */
	public static int getFirstVisbleColumn(Grid grid) {
		GridColumn[] columns = grid.getColumns();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getVisible()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return 第一个可见列
	 */
	public static GridColumn getFirstVisibleColumn(Grid grid) {
		int index = getFirstVisbleColumn(grid);
		return index < 0 ? null : grid.getColumn(index);
	}

	/**
	 * @return 第一行第一个可见列的单元格（列, 行）；没有行或可见列时为 null
	 */
	public static Point getFirstVisbleCell(Grid grid) {
		int col = getFirstVisbleColumn(grid);
		// The column is chosen first and the first visible row second, so the result may be a row
		// below hidden ones.
		if (col < 0 || grid.getItemCount() == 0) {
			return null;
		}
		for (int row = 0; row < grid.getItemCount(); row++) {
			if (grid.getItem(row).isVisible()) {
				return new Point(col, row);
			}
		}
		return null;
	}

	/**
	 * 选中并显示某个单元格，设为焦点单元格
	 */
	public static void selectGridItem(GridTreeViewer viewer, int rowIndex, int colIndex) {
		Grid grid = viewer.getGrid();
		if (rowIndex < 0 || rowIndex >= grid.getItemCount()) {
			return;
		}
		GridItem item = grid.getItem(rowIndex);
		// Deselects first so the chosen row ends up the only selected one.
		grid.deselectAll();
		grid.setFocusItem(item);
		grid.select(rowIndex);
		if (colIndex >= 0 && colIndex < grid.getColumnCount()) {
			grid.setFocusColumn(grid.getColumn(colIndex));
			grid.setCellSelection(new Point(colIndex, rowIndex));
		}
		grid.showItem(item);
		// Re-applies the grid's current selection through the viewer, which tells the viewer's
		// selection listeners about a change made on the grid directly.
		viewer.setSelection(viewer.getSelection());
	}

	/**
	 * 设置表格输入，展开全部行，选中第一个单元格
	 */
	public static void setGridInput(GridTreeViewer viewer, List<?> input) {
		viewer.setInput(input);
		// Expands before looking for the first cell, so the search sees child rows as visible.
		viewer.expandAll();
		Grid grid = viewer.getGrid();
		Point first = getFirstVisbleCell(grid);
		if (first != null) {
			selectGridItem(viewer, first.y, first.x);
		}
	}

	/**
	 * 焦点单元格下方（放不下时上方）显示一个大小为 bounds 的浮动框的位置（屏幕坐标）
	 */
	public static Point getFocusCellPoint(Grid grid, Rectangle bounds) {
		Point focus = grid.getFocusCell();
		GridItem item = grid.getFocusItem();
		Rectangle cell = null;
		if (focus != null && item != null && focus.x >= 0) {
			cell = item.getBounds(focus.x);
		}
		if (cell == null) {
			Rectangle area = grid.getClientArea();
			// Without a focus cell, the box is placed at the top-left of the grid's client area.
			cell = new Rectangle(area.x, area.y, 0, 0);
		}
		Point below = grid.toDisplay(cell.x, cell.y + cell.height);
		Rectangle screen = grid.getDisplay().getClientArea();
		int width = bounds == null ? 0 : bounds.width;
		int height = bounds == null ? 0 : bounds.height;
		// Clamps the box to the screen horizontally. For example, on a 1920-wide screen a 300-wide
		// box at x 1800 moves to 1620.
		int x = Math.max(screen.x, Math.min(below.x, screen.x + screen.width - width));
		int y = below.y;
		// If the box would pass the screen bottom, it goes above the cell instead. For example, a
		// 200-high box under a cell ending at y 1000 on a 1080-high screen is placed with its
		// bottom at the cell's top.
		if (y + height > screen.y + screen.height) {
			y = grid.toDisplay(cell.x, cell.y).y - height;
		}
		return new Point(x, Math.max(screen.y, y));
	}

	/**
	 * 鼠标点在树列的展开符号上时展开或收起该行
	 */
	public static void doGridAutoColAndExpand(GridTreeViewer viewer, MouseEvent e) {
		// Only the left mouse button toggles a row.
		if (e.button != 1) {
			return;
		}
		Grid grid = viewer.getGrid();
		Point point = new Point(e.x, e.y);
		GridItem item = grid.getItem(point);
		if (item == null || !item.hasChildren()) {
			return;
		}
		GridColumn column = grid.getColumn(point);
		if (column == null || !column.isTree()) {
			return;
		}
		DefaultCellRenderer renderer = column.getCellRenderer();
		// With no renderer, a click anywhere in the tree column of a parent row toggles it.
		if (renderer != null && !renderer.overToggle(item, point)) {
			return;
		}
		Object data = item.getData();
		if (data != null) {
			// Rows with data are toggled through the viewer, keeping the viewer's expanded state
			// in step with the grid. Only rows without data are toggled on the item directly.
			viewer.setExpandedState(data, !item.isExpanded());
		} else {
			item.setExpanded(!item.isExpanded());
		}
	}

	/**
	 * 表格只读：去掉各列的编辑支持和右键菜单
	 */
	public static void removeGridEditorNPopMenu(Grid... grids) {
		removeGridEditor(grids, true);
	}

	/**
	 * 去掉各列的编辑支持；withMenu 时也去掉右键菜单
	 */
	public static void removeGridEditor(Grid[] grids, boolean withMenu) {
		if (grids == null) {
			return;
		}
		for (Grid grid : grids) {
			// Null and disposed grids in the array are skipped.
			if (grid == null || grid.isDisposed()) {
				continue;
			}
			for (GridColumn column : grid.getColumns()) {
				// Only columns created through a JFace ViewerColumn carry this key; other columns
				// are left as they are.
				Object viewerColumn = column.getData(COLUMN_VIEWER_KEY);
				if (viewerColumn instanceof ViewerColumn) {
					((ViewerColumn) viewerColumn).setEditingSupport(null);
				}
			}
			if (withMenu) {
				grid.setMenu(null);
			}
		}
	}

	/**
	 * 把表格显示的内容导出为 Excel（先选择文件）
	 *
	 * @return 导出的文件，取消时为 null
	 */
	public static String grid2Excel(Grid grid) {
		return grid2Excel(grid, false);
	}

	/**
	 * 把表格显示的内容导出为 Excel（先选择文件）
	 *
	 * @param checkedOnly 是否只导出勾选的行
	 * @return 导出的文件，取消时为 null
	 */
	public static String grid2Excel(Grid grid, boolean checkedOnly) {
		FileDialog dialog = new FileDialog(grid.getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.xls" });
		dialog.setFilterNames(new String[] { "Excel (*.xls)" });
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null || path.length() == 0) {
			return null;
		}
		// The extension is checked case-insensitively and added when missing, so report becomes
		// report.xls while A.XLS is kept.
		if (!path.toLowerCase().endsWith(".xls")) {
			path = path + ".xls";
		}
		SimpleGridExcelExporter exporter = new SimpleGridExcelExporter(grid);
		exporter.setCheckedOnly(checkedOnly);
		// export wraps any IOException in an IllegalStateException, which reaches the caller of
		// this method.
		exporter.export(path);
		return path;
	}
}
