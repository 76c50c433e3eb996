// Stand-in for Nebula's Grid widget (with the customisations this program uses), written here from the callers.
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.internal.DefaultRowHeaderRenderer;
import org.eclipse.nebula.widgets.grid.internal.DefaultTopLeftRenderer;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridCornerSelectSupport;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridItemDataSelectEvent;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridRowSelectCheck;
import org.eclipse.nebula.widgets.grid.intf.IGridColumnSortEvent;
import org.eclipse.nebula.widgets.grid.intf.IGridItemPaintEvent;
import org.eclipse.nebula.widgets.grid.intf.IGridRowSelectCheck;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A table/tree widget painted on a canvas: a header with columns (and column groups above
 * them), a row header, tree rows with expand toggles, a footer; row or cell selection, a focus
 * cell, scrolling, column resizing and sorting by header clicks.
 * <p>
 * Customisations used by this program: row multi-selection (rows marked through the row header,
 * by a {@link DefaultGridItemDataSelectEvent}, allowed by an {@link IGridRowSelectCheck}, all at
 * once through the corner by a {@link DefaultGridCornerSelectSupport}), paint hooks
 * ({@link IGridItemPaintEvent}), struck-through text, column lookup by field name.
 */
public class Grid extends Canvas {
	private static final int RESIZE_MARGIN = 4;

	/** columns in creation order: their indexes */
	private final List<GridColumn> columns = new ArrayList<>();
	/** columns in the order they are shown (changed by dragging movable headers) */
	private final List<GridColumn> displayOrder = new ArrayList<>();
	private final List<GridColumnGroup> columnGroups = new ArrayList<>();
	/** every item, parents before their children (display order); see items */
	private final List<GridItem> flatItems = new ArrayList<>();
	private boolean flatDirty;
	/** how many items have a parent item */
	private int childItemCount;
	private final List<GridItem> rootItems = new ArrayList<>();
	/** items shown: not hidden and under expanded parents */
	private final List<GridItem> visibleRows = new ArrayList<>();
	private boolean visibleDirty = true;

	/** row selection (cell selection off) */
	private final Set<GridItem> selectedItems = new HashSet<>();
	/** cell selection: per item the indexes of its selected columns */
	private final Map<GridItem, TreeSet<Integer>> selectedCells = new LinkedHashMap<>();
	private boolean cellSelectionEnabled;
	private boolean selectionEnabled = true;
	private GridItem focusItem;
	private GridColumn focusColumn;
	private GridItem anchorItem;
	private GridColumn anchorColumn;
	private GridItem hoverItem;

	private boolean headerVisible;
	private boolean rowHeaderVisible;
	private boolean linesVisible;
	private boolean footerVisible;
	private Color lineColor;
	private int itemHeight;
	private boolean userItemHeight;
	private int itemHeaderWidth;
	private boolean autoHeight;
	private boolean autoWidth;
	private boolean rowsResizeable;
	private boolean columnHeaderMovable;
	private boolean drawTextLine;
	private boolean mouseMoveEnable = true;
	private boolean customToolTip;
	private int headerHeight;
	private int groupHeaderHeight;

	private boolean rowMutliSelection;
	private boolean seriesSelection = true;
	private boolean paintCheckBox = true;
	private IGridRowSelectCheck gridRowSelectCheck = new DefaultGridRowSelectCheck();
	private DefaultGridItemDataSelectEvent rowSelectEvent = new DefaultGridItemDataSelectEvent();
	private IGridItemPaintEvent gridItemPaintEvent;
	private DefaultGridCornerSelectSupport cornerSelectSupport = new DefaultGridCornerSelectSupport();
	private DefaultRowHeaderRenderer rowHeaderRenderer = new DefaultRowHeaderRenderer();
	private DefaultTopLeftRenderer topLeftRenderer = new DefaultTopLeftRenderer();

	/** first shown row, as index into visibleRows */
	private int vTop;
	/** horizontal scroll offset in pixels */
	private int hScroll;

	private GC measureGC;
	private boolean disposing;
	/** set while removeAll disposes every item */
	private boolean clearing;

	/* mouse state */
	private GridColumn resizeColumn;
	private int resizeStartX;
	private int resizeStartWidth;
	private GridColumn pressedHeader;
	private int pressedHeaderX;
	private boolean movingColumn;
	private GridItem resizeItem;
	private int resizeStartY;
	private int resizeStartHeight;
	private boolean dragSelecting;
	private boolean mouseDownHandled;
	/** whether the press of the current click reached the grid's own mouse-down handling */
	private boolean mouseDownSeen;
	private boolean scrollUpdatePending;
	private Consumer<GridItem> lazyFiller;

	public Grid(Composite parent, int style) {
		super(parent, checkStyle(style));
		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		lineColor = getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
		computeDefaultItemHeight();
		recalculateHeader();
		addListener(SWT.Paint, this::onPaint);
		addListener(SWT.Resize, e -> updateScrollBars());
		addListener(SWT.MouseDown, this::onMouseDown);
		addListener(SWT.MouseUp, this::onMouseUp);
		addListener(SWT.MouseMove, this::onMouseMove);
		addListener(SWT.MouseExit, e -> setHover(null));
		addListener(SWT.MouseDoubleClick, this::onMouseDoubleClick);
		addListener(SWT.MouseHover, this::onMouseHover);
		addListener(SWT.KeyDown, this::onKeyDown);
		addListener(SWT.Traverse, this::onTraverse);
		addListener(SWT.FocusIn, e -> redraw());
		addListener(SWT.FocusOut, e -> redraw());
		addListener(SWT.Dispose, e -> onDispose());
		ScrollBar v = getVerticalBar();
		if (v != null) {
			v.addListener(SWT.Selection, e -> {
				vTop = v.getSelection();
				redraw();
			});
		}
		ScrollBar h = getHorizontalBar();
		if (h != null) {
			h.addListener(SWT.Selection, e -> {
				hScroll = h.getSelection();
				redraw();
			});
		}
		updateScrollBars();
	}

	private static int checkStyle(int style) {
		return style | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND;
	}

	private void onDispose() {
		disposing = true;
		for (GridItem item : new ArrayList<>(rootItems)) {
			if (!item.isDisposed()) {
				item.dispose();
			}
		}
		for (GridColumn column : new ArrayList<>(columns)) {
			if (!column.isDisposed()) {
				column.dispose();
			}
		}
		for (GridColumnGroup group : new ArrayList<>(columnGroups)) {
			if (!group.isDisposed()) {
				group.dispose();
			}
		}
		if (measureGC != null) {
			measureGC.dispose();
			measureGC = null;
		}
	}

	private GC gc() {
		if (measureGC == null || measureGC.isDisposed()) {
			measureGC = new GC(this);
		}
		measureGC.setFont(getFont());
		return measureGC;
	}

	// ------------------------------------------------------------------ items

	void createItem(GridItem item, int index) {
		checkWidget();
		GridItem parent = item.getParentItem();
		List<GridItem> siblings = parent == null ? rootItems : parent.children;
		if (index < 0 || index > siblings.size()) {
			index = siblings.size();
		}
		// appended after every other item?
		boolean atEnd = index == siblings.size();
		for (GridItem p = parent; atEnd && p != null; p = p.getParentItem()) {
			List<GridItem> ps = p.getParentItem() == null ? rootItems : p.getParentItem().children;
			atEnd = ps.get(ps.size() - 1) == p;
		}
		siblings.add(index, item);
		if (parent != null) {
			childItemCount++;
		}
		if (atEnd && !flatDirty) {
			item.flatIndex = flatItems.size();
			flatItems.add(item);
			if (!visibleDirty && item.isVisible()) {
				item.visibleIndex = visibleRows.size();
				visibleRows.add(item);
			}
		} else {
			flatDirty = true;
			if (item.isVisible()) {
				visibleDirty = true;
			}
		}
		layoutChanged();
	}

	void disposeItem(GridItem item) {
		if (clearing) {
			return;
		}
		boolean shown = item.isVisible();
		GridItem parent = item.getParentItem();
		if (parent != null) {
			parent.children.remove(item);
			childItemCount--;
		} else {
			rootItems.remove(item);
		}
		if (disposing) {
			return;
		}
		flatDirty = true;
		if (shown) {
			visibleDirty = true;
		}
		selectedItems.remove(item);
		selectedCells.remove(item);
		if (focusItem == item) {
			focusItem = null;
		}
		if (anchorItem == item) {
			anchorItem = null;
		}
		if (hoverItem == item) {
			hoverItem = null;
		}
		layoutChanged();
	}

	/** Rows were expanded, collapsed, shown or hidden: recount the shown rows and repaint. */
	void rowsChanged() {
		visibleDirty = true;
		layoutChanged();
	}

	/** Row count or heights changed: update the scroll bars (once, soon) and repaint. */
	void layoutChanged() {
		if (disposing || isDisposed()) {
			return;
		}
		if (!scrollUpdatePending) {
			scrollUpdatePending = true;
			getDisplay().asyncExec(() -> {
				scrollUpdatePending = false;
				if (!isDisposed()) {
					updateScrollBars();
					redraw();
				}
			});
		}
		redraw();
	}

	/** A row's content changed: fit its height when the grid fits heights, and repaint. */
	void itemChanged(GridItem item) {
		if (autoHeight && !disposing) {
			int h = computeItemHeight(item);
			if (h != item.getHeight()) {
				item.setHeight(h);
				return;
			}
		}
		redraw();
	}

	/** Height that shows the wrapped texts of the row. */
	int computeItemHeight(GridItem item) {
		int h = itemHeight;
		GC gc = gc();
		for (int i = 0; i < columns.size(); i++) {
			GridColumn col = columns.get(i);
			if (!col.getVisible() || !col.getWordWrap()) {
				continue;
			}
			gc.setFont(item.getFont(i));
			int width = Math.max(1, col.getWidth() - 6 - (col.isTree() && isTree() ? item.getLevel() * DefaultCellRenderer.INDENT + 13 : 0));
			Point p = GridPaint.textExtent(gc, item.getText(i), width);
			h = Math.max(h, p.y + 4);
		}
		return h;
	}

	/** Every item, parents before their children, rebuilt from the tree when it changed. */
	private List<GridItem> items() {
		if (flatDirty) {
			flatItems.clear();
			for (GridItem root : rootItems) {
				collectFlat(root);
			}
			flatDirty = false;
		}
		return flatItems;
	}

	private void collectFlat(GridItem item) {
		item.flatIndex = flatItems.size();
		flatItems.add(item);
		for (GridItem child : item.children) {
			collectFlat(child);
		}
	}

	private List<GridItem> visibleRows() {
		if (visibleDirty) {
			visibleRows.clear();
			for (GridItem item : rootItems) {
				collectVisible(item);
			}
			visibleDirty = false;
			if (vTop > Math.max(0, visibleRows.size() - 1)) {
				vTop = Math.max(0, visibleRows.size() - 1);
			}
		}
		return visibleRows;
	}

	/** Position of the item among the shown rows, or -1. */
	private int rowIndex(GridItem item) {
		List<GridItem> rows = visibleRows();
		if (item == null) {
			return -1;
		}
		int i = item.visibleIndex;
		return i >= 0 && i < rows.size() && rows.get(i) == item ? i : -1;
	}

	private void collectVisible(GridItem item) {
		if (!item.isVisible()) {
			return;
		}
		item.visibleIndex = visibleRows.size();
		visibleRows.add(item);
		if (item.isExpanded()) {
			for (GridItem child : item.children) {
				collectVisible(child);
			}
		}
	}

	public GridItem[] getItems() {
		checkWidget();
		return items().toArray(new GridItem[0]);
	}

	public int getItemCount() {
		checkWidget();
		return items().size();
	}

	public GridItem getItem(int index) {
		checkWidget();
		if (index < 0 || index >= items().size()) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		return items().get(index);
	}

	/**
	 * Set by a viewer that fills rows lazily: it is asked to fill a row before the row's texts,
	 * images, colours or fonts are read (null: rows are always filled).
	 */
	public void setLazyFiller(Consumer<GridItem> lazyFiller) {
		checkWidget();
		this.lazyFiller = lazyFiller;
	}

	/**
	 * Before a row is read: a placeholder row of a SWT.VIRTUAL grid is first given to the SetData
	 * listeners (event item and index), and the lazy filler, if any, fills the row.
	 */
	void fill(GridItem item) {
		if (item.virtualPending) {
			item.virtualPending = false;
			Event e = new Event();
			e.item = item;
			e.index = indexOf(item);
			notifyListeners(SWT.SetData, e);
		}
		if (lazyFiller != null) {
			lazyFiller.accept(item);
		}
	}

	/**
	 * Makes the grid have this many top-level rows: new placeholder rows are added at the end
	 * (filled through SWT.SetData when the grid is SWT.VIRTUAL), rows beyond the count are
	 * disposed.
	 */
	public void setItemCount(int count) {
		checkWidget();
		count = Math.max(0, count);
		while (rootItems.size() > count) {
			rootItems.get(rootItems.size() - 1).dispose();
		}
		boolean virtual = (getStyle() & SWT.VIRTUAL) != 0;
		while (rootItems.size() < count) {
			GridItem item = new GridItem(this, SWT.NONE);
			item.virtualPending = virtual;
		}
	}

	/** Whether any item has child items (the tree column then shows indents and toggles). */
	public boolean isTree() {
		checkWidget();
		return childItemCount > 0;
	}

	/** The top-level items. */
	public GridItem[] getRootItems() {
		checkWidget();
		return rootItems.toArray(new GridItem[0]);
	}

	public int getRootItemCount() {
		checkWidget();
		return rootItems.size();
	}

	/** Position of the item among all items (children counted after their parent), or -1. */
	public int indexOf(GridItem item) {
		checkWidget();
		if (item == null || item.isDisposed() || item.getParent() != this) {
			return -1;
		}
		List<GridItem> all = items();
		int i = item.flatIndex;
		return i >= 0 && i < all.size() && all.get(i) == item ? i : all.indexOf(item);
	}

	/** Same as {@link #indexOf(GridItem)}. */
	public int getIndexOfItem(GridItem item) {
		return indexOf(item);
	}

	/** 0-based position of the item among the shown rows, or -1 when it is not shown. */
	public int getVisibleRowIndex(GridItem item) {
		checkWidget();
		return rowIndex(item);
	}

	/** The next shown item after the given one (null: the first shown item). */
	public GridItem getNextVisibleItem(GridItem item, GridColumn column) {
		checkWidget();
		List<GridItem> rows = visibleRows();
		if (item == null) {
			return rows.isEmpty() ? null : rows.get(0);
		}
		int i = rowIndex(item);
		return i >= 0 && i + 1 < rows.size() ? rows.get(i + 1) : null;
	}

	/** The shown item before the given one (null: the last shown item). */
	public GridItem getPreviousVisibleItem(GridItem item) {
		checkWidget();
		List<GridItem> rows = visibleRows();
		if (item == null) {
			return rows.isEmpty() ? null : rows.get(rows.size() - 1);
		}
		int i = rowIndex(item);
		return i > 0 ? rows.get(i - 1) : null;
	}

	public void remove(int index) {
		checkWidget();
		getItem(index).dispose();
	}

	public void removeAll() {
		checkWidget();
		clearing = true;
		try {
			for (GridItem item : new ArrayList<>(rootItems)) {
				if (!item.isDisposed()) {
					item.dispose();
				}
			}
		} finally {
			clearing = false;
		}
		rootItems.clear();
		flatItems.clear();
		flatDirty = false;
		childItemCount = 0;
		selectedItems.clear();
		selectedCells.clear();
		focusItem = null;
		anchorItem = null;
		hoverItem = null;
		vTop = 0;
		rowsChanged();
	}

	/** Index (among all items) of the first shown row. */
	public int getTopIndex() {
		checkWidget();
		List<GridItem> rows = visibleRows();
		return rows.isEmpty() ? 0 : indexOf(rows.get(Math.min(vTop, rows.size() - 1)));
	}

	/** Scrolls so that the item at the index (among all items) is the first shown row. */
	public void setTopIndex(int index) {
		checkWidget();
		if (index < 0 || index >= items().size()) {
			return;
		}
		int row = rowIndex(items().get(index));
		if (row >= 0) {
			vTop = Math.max(0, Math.min(row, maxTop()));
			updateScrollBars();
			redraw();
		}
	}

	/** Scrolls, if needed, so that the item is shown, expanding its parents. */
	public void showItem(GridItem item) {
		checkWidget();
		if (item == null || item.isDisposed()) {
			return;
		}
		GridItem p = item.getParentItem();
		while (p != null) {
			if (!p.isExpanded()) {
				p.setExpanded(true);
			}
			p = p.getParentItem();
		}
		int row = rowIndex(item);
		if (row < 0) {
			return;
		}
		if (row < vTop) {
			vTop = row;
		} else {
			int avail = dataHeight();
			int h = 0;
			for (int r = row; r >= vTop; r--) {
				h += visibleRows.get(r).getHeight();
				if (h > avail) {
					vTop = Math.min(r + 1, row);
					break;
				}
			}
		}
		updateScrollBars();
		redraw();
	}

	public void showSelection() {
		checkWidget();
		GridItem[] selection = getSelection();
		if (selection.length > 0) {
			showItem(focusItem != null && isSelected(focusItem) ? focusItem : selection[0]);
		}
	}

	/** Shows the column, scrolling horizontally if needed. */
	public void showColumn(GridColumn column) {
		checkWidget();
		int x = columnX(column);
		if (x < 0) {
			return;
		}
		int left = rowHeaderWidth();
		int view = getClientArea().width - left;
		int colLeft = x - left + hScroll;
		if (colLeft < hScroll) {
			hScroll = colLeft;
		} else if (colLeft + column.getWidth() > hScroll + view) {
			hScroll = Math.max(0, Math.min(colLeft, colLeft + column.getWidth() - view));
		}
		updateScrollBars();
		redraw();
	}

	/** Whether the item is among the rows currently painted. */
	public boolean isPaintItem(GridItem item) {
		checkWidget();
		List<GridItem> rows = visibleRows();
		int row = rowIndex(item);
		if (row < vTop) {
			return false;
		}
		int y = headerHeight();
		int bottom = headerHeight() + dataHeight();
		for (int r = vTop; r < row; r++) {
			y += rows.get(r).getHeight();
			if (y >= bottom) {
				return false;
			}
		}
		return y < bottom;
	}

	public int getItemHeight() {
		checkWidget();
		return itemHeight;
	}

	public void setItemHeight(int height) {
		checkWidget();
		if (height > 0) {
			itemHeight = height;
			userItemHeight = true;
			rowsChanged();
		}
	}

	private void computeDefaultItemHeight() {
		if (!userItemHeight) {
			itemHeight = gc().getFontMetrics().getHeight() + 6;
		}
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		computeDefaultItemHeight();
		recalculateHeader();
		rowsChanged();
	}

	/** Rows grow to show the wrapped texts of word-wrapping columns. */
	public void setAutoHeight(boolean autoHeight) {
		checkWidget();
		this.autoHeight = autoHeight;
		if (autoHeight) {
			for (GridItem item : items()) {
				item.setHeight(computeItemHeight(item));
			}
		}
	}

	/** Columns are fitted to their contents when set. */
	public void setAutoWidth(boolean autoWidth) {
		checkWidget();
		this.autoWidth = autoWidth;
		if (autoWidth) {
			for (GridColumn column : columns) {
				column.pack();
			}
		}
	}

	/** Whether the user may drag row borders in the row header to change row heights. */
	public void setRowsResizeable(boolean rowsResizeable) {
		checkWidget();
		this.rowsResizeable = rowsResizeable;
	}

	// ------------------------------------------------------------------ columns

	void createColumn(GridColumn column, int index) {
		if (index < 0 || index > columns.size()) {
			index = columns.size();
		}
		if (index < columns.size()) {
			displayOrder.add(displayOrder.indexOf(columns.get(index)), column);
		} else {
			displayOrder.add(column);
		}
		columns.add(index, column);
		if (index < columns.size() - 1) {
			for (GridItem item : items()) {
				item.columnInserted(index);
			}
			selectedCells.clear();
		}
		columnsChanged();
	}

	void disposeColumn(GridColumn column) {
		int index = columns.indexOf(column);
		if (index < 0) {
			return;
		}
		columns.remove(index);
		displayOrder.remove(column);
		if (disposing) {
			return;
		}
		for (GridItem item : items()) {
			item.columnRemoved(index);
		}
		selectedCells.clear();
		if (focusColumn == column) {
			focusColumn = null;
		}
		if (anchorColumn == column) {
			anchorColumn = null;
		}
		columnsChanged();
	}

	void createColumnGroup(GridColumnGroup group) {
		columnGroups.add(group);
		columnsChanged();
	}

	void disposeColumnGroup(GridColumnGroup group) {
		columnGroups.remove(group);
		if (!disposing) {
			columnsChanged();
		}
	}

	/** Columns changed (added, removed, shown, hidden, resized, retitled): relayout and repaint. */
	void columnsChanged() {
		if (disposing || isDisposed()) {
			return;
		}
		recalculateHeader();
		if (autoHeight) {
			for (GridItem item : items()) {
				int h = computeItemHeight(item);
				if (h != item.getHeight()) {
					item.setHeight(h);
				}
			}
		}
		layoutChanged();
	}

	/** Width that shows the header and every cell of the column. */
	int computeColumnWidth(GridColumn column) {
		GC gc = gc();
		int index = columns.indexOf(column);
		int w = gc.textExtent(column.getText()).x + 16;
		for (GridItem item : items()) {
			gc.setFont(item.getFont(index));
			int cw = GridPaint.textExtent(gc, item.getText(index), -1).x + 8;
			if (column.isTree() && isTree()) {
				cw += item.getLevel() * DefaultCellRenderer.INDENT + 13;
			}
			if (item.getImage(index) != null) {
				cw += item.getImage(index).getBounds().width + 3;
			}
			w = Math.max(w, cw);
		}
		return w;
	}

	public GridColumn[] getColumns() {
		checkWidget();
		return columns.toArray(new GridColumn[0]);
	}

	public int getColumnCount() {
		checkWidget();
		return columns.size();
	}

	public GridColumn getColumn(int index) {
		checkWidget();
		if (index < 0 || index >= columns.size()) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		return columns.get(index);
	}

	/** The first column whose header text is the given text, or null. */
	public GridColumn getColumn(String text) {
		checkWidget();
		for (GridColumn column : columns) {
			if (column.getText().equals(text)) {
				return column;
			}
		}
		return null;
	}

	/** The column showing the given field of the row data, or null. */
	public GridColumn getColumnByFieldName(String fieldName) {
		checkWidget();
		if (fieldName == null) {
			return null;
		}
		for (GridColumn column : columns) {
			if (fieldName.equals(column.getFieldName())) {
				return column;
			}
		}
		return null;
	}

	/** The shown column under the point (grid coordinates), or null. */
	public GridColumn getColumn(Point point) {
		checkWidget();
		if (point.x < rowHeaderWidth()) {
			return null;
		}
		int x = rowHeaderWidth() - hScroll;
		for (GridColumn column : displayOrder) {
			if (!column.getVisible()) {
				continue;
			}
			if (point.x >= x && point.x < x + column.getWidth()) {
				return column;
			}
			x += column.getWidth();
		}
		return null;
	}

	public int indexOf(GridColumn column) {
		checkWidget();
		return columns.indexOf(column);
	}

	/** Disposes the column. */
	public void removeColumn(GridColumn column) {
		checkWidget();
		if (column != null && !column.isDisposed()) {
			column.dispose();
		}
	}

	public GridColumnGroup[] getColumnGroups() {
		checkWidget();
		return columnGroups.toArray(new GridColumnGroup[0]);
	}

	/** Disposes the group; its columns stay, under no group. */
	public void removeColumnGroup(GridColumnGroup group) {
		checkWidget();
		if (group != null && !group.isDisposed()) {
			group.dispose();
		}
	}

	/** Shows or hides the columns of the given fields; columns whose visibility is fixed stay. */
	public void setColumnVisibleByField(boolean visible, String[] fieldNames) {
		checkWidget();
		if (fieldNames == null) {
			return;
		}
		List<String> names = Arrays.asList(fieldNames);
		for (GridColumn column : columns) {
			if (!column.isNotModifyVisible() && names.contains(column.getFieldName())) {
				column.setVisible(visible);
			}
		}
	}

	/** Whether every column may be moved by dragging its header (else only movable columns). */
	public void setColumnHeaderMovable(boolean movable) {
		checkWidget();
		this.columnHeaderMovable = movable;
	}

	boolean hasTreeColumn() {
		for (GridColumn column : columns) {
			if (column.getVisible() && column.isTreeSet()) {
				return true;
			}
		}
		return false;
	}

	GridColumn getFirstVisibleColumn() {
		for (GridColumn column : displayOrder) {
			if (column.getVisible()) {
				return column;
			}
		}
		return null;
	}

	private List<GridColumn> visibleColumns() {
		List<GridColumn> list = new ArrayList<>();
		for (GridColumn column : displayOrder) {
			if (column.getVisible()) {
				list.add(column);
			}
		}
		return list;
	}

	/** Measures the header again (after columns, groups or their texts changed). */
	public void recalculateHeader() {
		checkWidget();
		GC gc = gc();
		int fontHeight = gc.getFontMetrics().getHeight();
		int h = fontHeight + 6;
		boolean groups = false;
		for (GridColumn column : columns) {
			if (!column.getVisible()) {
				continue;
			}
			h = Math.max(h, column.getHeaderRenderer().computeHeight(gc, column));
			if (column.getColumnGroup() != null) {
				groups = true;
			}
		}
		groupHeaderHeight = groups ? fontHeight + 6 : 0;
		headerHeight = h + groupHeaderHeight;
		layoutChanged();
	}

	// ------------------------------------------------------------------ geometry

	private int headerHeight() {
		return headerVisible ? headerHeight : 0;
	}

	private int footerHeight() {
		// The footer is as high as a default row in this stub, whereas Nebula's Grid sizes it from
		// the footer renderers.
		return footerVisible ? itemHeight : 0;
	}

	private int dataHeight() {
		return Math.max(0, getClientArea().height - headerHeight() - footerHeight());
	}

	private int rowHeaderWidth() {
		if (!rowHeaderVisible) {
			return 0;
		}
		if (itemHeaderWidth > 0) {
			return itemHeaderWidth;
		}
		int digits = String.valueOf(Math.max(1, items().size())).length();
		int w = Math.max(30, gc().textExtent("0").x * digits + 12);
		if (rowMutliSelection && paintCheckBox) {
			w += 15;
		}
		return w;
	}

	private int columnX(GridColumn column) {
		if (!column.getVisible()) {
			return -1;
		}
		int x = rowHeaderWidth() - hScroll;
		for (GridColumn c : displayOrder) {
			if (c == column) {
				return x;
			}
			if (c.getVisible()) {
				x += c.getWidth();
			}
		}
		return -1;
	}

	private int totalColumnWidth() {
		int w = 0;
		for (GridColumn c : columns) {
			if (c.getVisible()) {
				w += c.getWidth();
			}
		}
		return w;
	}

	private int rowY(GridItem item) {
		List<GridItem> rows = visibleRows();
		int row = rowIndex(item);
		if (row < 0) {
			return Integer.MIN_VALUE;
		}
		int y = headerHeight();
		if (row >= vTop) {
			for (int r = vTop; r < row; r++) {
				y += rows.get(r).getHeight();
			}
		} else {
			for (int r = row; r < vTop; r++) {
				y -= rows.get(r).getHeight();
			}
		}
		return y;
	}

	/** Bounds of a cell (column by index) in grid coordinates; empty when not shown. */
	Rectangle getCellBounds(GridItem item, int columnIndex) {
		if (columnIndex < 0 || columnIndex >= columns.size()) {
			if (columns.isEmpty() && columnIndex == 0) {
				int y = rowY(item);
				return y == Integer.MIN_VALUE ? new Rectangle(-1000, -1000, 0, 0)
						: new Rectangle(rowHeaderWidth(), y, getClientArea().width - rowHeaderWidth(), item.getHeight());
			}
			return new Rectangle(-1000, -1000, 0, 0);
		}
		GridColumn column = columns.get(columnIndex);
		int x = columnX(column);
		int y = rowY(item);
		if (x == -1 || y == Integer.MIN_VALUE) {
			return new Rectangle(-1000, -1000, 0, 0);
		}
		return new Rectangle(x, y, column.getWidth(), item.getHeight());
	}

	/** The shown item under the point (grid coordinates), or null. */
	public GridItem getItem(Point point) {
		checkWidget();
		int top = headerHeight();
		int bottom = top + dataHeight();
		if (point.y < top || point.y >= bottom) {
			return null;
		}
		List<GridItem> rows = visibleRows();
		int y = top;
		for (int r = vTop; r < rows.size() && y < bottom; r++) {
			int h = rows.get(r).getHeight();
			if (point.y >= y && point.y < y + h) {
				return rows.get(r);
			}
			y += h;
		}
		return null;
	}

	/** The cell under the point as (column index, item index), or null. */
	public Point getCell(Point point) {
		checkWidget();
		GridItem item = getItem(point);
		GridColumn column = getColumn(point);
		if (item == null || column == null) {
			return null;
		}
		return new Point(indexOf(column), indexOf(item));
	}

	/** The column whose footer is under the point, or null. */
	public GridColumn overColumnFooter(int x, int y) {
		checkWidget();
		if (!footerVisible) {
			return null;
		}
		int top = getClientArea().height - footerHeight();
		if (y < top) {
			return null;
		}
		return getColumn(new Point(x, y));
	}

	private int maxTop() {
		List<GridItem> rows = visibleRows();
		int avail = dataHeight();
		int h = 0;
		for (int r = rows.size() - 1; r >= 0; r--) {
			h += rows.get(r).getHeight();
			if (h > avail) {
				return Math.min(rows.size() - 1, r + 1);
			}
		}
		return 0;
	}

	private void updateScrollBars() {
		if (isDisposed() || disposing) {
			return;
		}
		List<GridItem> rows = visibleRows();
		int max = maxTop();
		if (vTop > max) {
			vTop = max;
		}
		ScrollBar v = getVerticalBar();
		if (v != null) {
			int page = Math.max(1, dataHeight() / Math.max(1, itemHeight));
			if (max > 0) {
				v.setValues(vTop, 0, max + page, page, 1, page);
				v.setVisible(true);
			} else {
				v.setValues(0, 0, 1, 1, 1, 1);
				v.setVisible(false);
			}
		}
		ScrollBar h = getHorizontalBar();
		int view = Math.max(1, getClientArea().width - rowHeaderWidth());
		int total = totalColumnWidth();
		if (total <= view) {
			hScroll = 0;
		} else if (hScroll > total - view) {
			hScroll = total - view;
		}
		if (h != null) {
			if (total > view) {
				h.setValues(hScroll, 0, total, view, 10, view);
				h.setVisible(true);
			} else {
				h.setVisible(false);
			}
		}
		if (rows.isEmpty()) {
			vTop = 0;
		}
	}

	// ------------------------------------------------------------------ painting

	private void onPaint(Event e) {
		GC gc = e.gc;
		Rectangle ca = getClientArea();
		Font font = getFont();
		gc.setFont(font);
		gc.setBackground(getBackground());
		gc.fillRectangle(ca);
		List<GridItem> rows = visibleRows();
		List<GridColumn> vcols = visibleColumns();
		int left = rowHeaderWidth();
		int top = headerHeight();
		int bottom = top + dataHeight();

		// rows that will be painted
		List<GridItem> painted = new ArrayList<>();
		int y = top;
		for (int r = vTop; r < rows.size() && y < bottom; r++) {
			painted.add(rows.get(r));
			y += rows.get(r).getHeight();
		}
		if (gridItemPaintEvent != null) {
			for (GridItem item : painted) {
				gridItemPaintEvent.beforePaintItem(item);
			}
		}

		y = top;
		for (GridItem item : painted) {
			if (item.isDisposed()) {
				continue;
			}
			int h = item.getHeight();
			paintRowCells(gc, item, vcols, y, h, left, ca, false);
			if (rowHeaderVisible) {
				rowHeaderRenderer.setDisplay(getDisplay());
				rowHeaderRenderer.setBounds(new Rectangle(0, y, left, h));
				rowHeaderRenderer.setSelected(isSelected(item));
				gc.setFont(font);
				rowHeaderRenderer.paint(gc, item);
			}
			y += h;
		}
		// cells spanning rows are painted over the rows they cover
		y = top;
		for (GridItem item : painted) {
			if (!item.isDisposed()) {
				paintRowCells(gc, item, vcols, y, item.getHeight(), left, ca, true);
			}
			y += item.isDisposed() ? 0 : item.getHeight();
		}
		gc.setFont(font);
		if (headerVisible) {
			paintHeader(gc, vcols, left, ca);
			if (rowHeaderVisible) {
				topLeftRenderer.setDisplay(getDisplay());
				topLeftRenderer.setBounds(new Rectangle(0, 0, left, top));
				topLeftRenderer.paint(gc, this);
			}
		}
		if (footerVisible) {
			paintFooter(gc, vcols, left, ca);
		}
	}

	private void paintRowCells(GC gc, GridItem item, List<GridColumn> vcols, int y, int h, int left, Rectangle ca, boolean spans) {
		int x = left - hScroll;
		int skip = 0;
		for (int c = 0; c < vcols.size(); c++) {
			GridColumn column = vcols.get(c);
			int w = column.getWidth();
			if (skip > 0) {
				skip--;
				x += w;
				continue;
			}
			int index = columns.indexOf(column);
			int colSpan = item.getColumnSpan(index);
			int rowSpan = item.getRowSpan(index);
			int cw = w;
			for (int s = 1; s <= colSpan && c + s < vcols.size(); s++) {
				cw += vcols.get(c + s).getWidth();
			}
			skip = colSpan;
			int ch = h;
			if (rowSpan > 0) {
				List<GridItem> rows = visibleRows();
				int r = rowIndex(item);
				for (int s = 1; s <= rowSpan && r + s < rows.size(); s++) {
					ch += rows.get(r + s).getHeight();
				}
			}
			boolean paintNow = spans ? rowSpan > 0 : true;
			if (paintNow && x + cw > left && x < ca.width) {
				DefaultCellRenderer renderer = column.getCellRenderer();
				Rectangle bounds = new Rectangle(x, y, cw, ch);
				renderer.setDisplay(getDisplay());
				renderer.setBounds(bounds);
				renderer.setSelected(isCellSelected(item, index));
				renderer.setFocus(isFocusControl() && cellSelectionEnabled && item == focusItem && column == focusColumn);
				renderer.setHover(mouseMoveEnable && item == hoverItem);
				Rectangle clip = new Rectangle(Math.max(x, left), y, x + cw - Math.max(x, left), ch);
				gc.setClipping(clip);
				gc.setFont(getFont());
				renderer.paint(gc, item);
				gc.setClipping((Rectangle) null);
				if (linesVisible) {
					gc.setForeground(lineColor);
					if (x + cw - 1 >= left) {
						gc.drawLine(x + cw - 1, y, x + cw - 1, y + ch - 1);
					}
					gc.drawLine(Math.max(x, left), y + ch - 1, x + cw - 1, y + ch - 1);
				}
			}
			x += w;
		}
		if (!spans && !cellSelectionEnabled && isFocusControl() && item == focusItem && x > left) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			gc.drawRectangle(left, y, Math.min(x, ca.width) - left - 1, h - 1);
		}
	}

	private void paintHeader(GC gc, List<GridColumn> vcols, int left, Rectangle ca) {
		int x = left - hScroll;
		int colTop = groupHeaderHeight;
		int colHeight = headerHeight - groupHeaderHeight;
		gc.setClipping(new Rectangle(left, 0, Math.max(0, ca.width - left), headerHeight));
		int c = 0;
		while (c < vcols.size()) {
			GridColumn column = vcols.get(c);
			GridColumnGroup group = column.getColumnGroup();
			if (group == null) {
				paintColumnHeader(gc, column, x, groupHeaderHeight > 0 ? 0 : colTop, column.getWidth(),
						groupHeaderHeight > 0 ? headerHeight : colHeight);
				x += column.getWidth();
				c++;
				continue;
			}
			// a run of columns of the same group
			int runStart = x;
			int runWidth = 0;
			while (c < vcols.size() && vcols.get(c).getColumnGroup() == group) {
				GridColumn col = vcols.get(c);
				paintColumnHeader(gc, col, x, colTop, col.getWidth(), colHeight);
				x += col.getWidth();
				runWidth += col.getWidth();
				c++;
			}
			Rectangle gb = new Rectangle(runStart, 0, runWidth, groupHeaderHeight);
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			gc.fillRectangle(gb);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.drawLine(gb.x + gb.width - 1, gb.y, gb.x + gb.width - 1, gb.y + gb.height - 1);
			gc.drawLine(gb.x, gb.y + gb.height - 1, gb.x + gb.width - 1, gb.y + gb.height - 1);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			GridPaint.drawText(gc, group.getText(), new Rectangle(gb.x + 3, gb.y, Math.max(0, gb.width - 6), gb.height), SWT.CENTER, false, true);
		}
		if (x < ca.width) {
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			gc.fillRectangle(Math.max(x, left), 0, ca.width - Math.max(x, left), headerHeight);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.drawLine(Math.max(x, left), headerHeight - 1, ca.width, headerHeight - 1);
		}
		gc.setClipping((Rectangle) null);
	}

	private void paintColumnHeader(GC gc, GridColumn column, int x, int y, int w, int h) {
		if (x + w <= 0) {
			return;
		}
		GridHeaderRenderer renderer = column.getHeaderRenderer();
		renderer.setDisplay(getDisplay());
		renderer.setBounds(new Rectangle(x, y, w, h));
		renderer.setSelected(column == focusColumn && cellSelectionEnabled);
		gc.setFont(getFont());
		renderer.paint(gc, column);
	}

	private void paintFooter(GC gc, List<GridColumn> vcols, int left, Rectangle ca) {
		int top = ca.height - footerHeight();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(0, top, ca.width, footerHeight());
		gc.setClipping(new Rectangle(left, top, Math.max(0, ca.width - left), footerHeight()));
		int x = left - hScroll;
		for (GridColumn column : vcols) {
			int w = column.getWidth();
			if (x + w > left && x < ca.width) {
				GridFooterRenderer renderer = column.getFooterRenderer();
				renderer.setDisplay(getDisplay());
				renderer.setBounds(new Rectangle(x, top, w, footerHeight()));
				gc.setFont(getFont());
				renderer.paint(gc, column);
			}
			x += w;
		}
		gc.setClipping((Rectangle) null);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawLine(0, top, ca.width, top);
	}

	// ------------------------------------------------------------------ selection

	/** Whether the cell is painted selected. */
	private boolean isCellSelected(GridItem item, int columnIndex) {
		if (cellSelectionEnabled) {
			TreeSet<Integer> cols = selectedCells.get(item);
			return cols != null && cols.contains(columnIndex);
		}
		return selectedItems.contains(item);
	}

	/** Selected items in row order: rows selected, or (cell selection on) rows with a selected cell. */
	public GridItem[] getSelection() {
		checkWidget();
		List<GridItem> list = new ArrayList<>();
		for (GridItem item : items()) {
			if (isSelected(item)) {
				list.add(item);
			}
		}
		return list.toArray(new GridItem[0]);
	}

	public int getSelectionCount() {
		checkWidget();
		return cellSelectionEnabled ? selectedCells.size() : selectedItems.size();
	}

	/** Index of the first selected item (the focus item when it is selected), or -1. */
	public int getSelectionIndex() {
		checkWidget();
		if (focusItem != null && isSelected(focusItem)) {
			return indexOf(focusItem);
		}
		GridItem[] selection = getSelection();
		return selection.length == 0 ? -1 : indexOf(selection[0]);
	}

	public int[] getSelectionIndices() {
		checkWidget();
		GridItem[] selection = getSelection();
		int[] indices = new int[selection.length];
		for (int i = 0; i < selection.length; i++) {
			indices[i] = indexOf(selection[i]);
		}
		return indices;
	}

	public boolean isSelected(int index) {
		checkWidget();
		return index >= 0 && index < items().size() && isSelected(items().get(index));
	}

	public boolean isSelected(GridItem item) {
		checkWidget();
		if (cellSelectionEnabled) {
			TreeSet<Integer> cols = selectedCells.get(item);
			return cols != null && !cols.isEmpty();
		}
		return selectedItems.contains(item);
	}

	/** Selects the item at the index (with cell selection on: all its cells). */
	public void select(int index) {
		checkWidget();
		if (index < 0 || index >= items().size() || !selectionEnabled) {
			return;
		}
		selectItem(items().get(index));
		redraw();
	}

	private void selectItem(GridItem item) {
		if (cellSelectionEnabled) {
			TreeSet<Integer> cols = selectedCells.computeIfAbsent(item, k -> new TreeSet<>());
			for (int i = 0; i < columns.size(); i++) {
				if (columns.get(i).getVisible()) {
					cols.add(i);
				}
			}
			if (columns.isEmpty()) {
				cols.add(0);
			}
		} else {
			if ((getStyle() & SWT.MULTI) == 0) {
				selectedItems.clear();
			}
			selectedItems.add(item);
		}
	}

	private void deselectItem(GridItem item) {
		selectedItems.remove(item);
		selectedCells.remove(item);
	}

	public void selectAll() {
		checkWidget();
		if (!selectionEnabled || ((getStyle() & SWT.MULTI) == 0 && !cellSelectionEnabled)) {
			return;
		}
		for (GridItem item : items()) {
			selectItem(item);
		}
		redraw();
	}

	public void deselect(int index) {
		checkWidget();
		if (index >= 0 && index < items().size()) {
			deselectItem(items().get(index));
			redraw();
		}
	}

	public void deselectAll() {
		checkWidget();
		selectedItems.clear();
		selectedCells.clear();
		redraw();
	}

	public void setSelection(int index) {
		checkWidget();
		deselectAll();
		select(index);
		if (index >= 0 && index < items().size()) {
			focusItem = items().get(index);
			showItem(focusItem);
		}
	}

	public void setSelection(int[] indices) {
		checkWidget();
		deselectAll();
		for (int index : indices) {
			select(index);
		}
		if (indices.length > 0 && indices[0] >= 0 && indices[0] < items().size()) {
			focusItem = items().get(indices[0]);
			showItem(focusItem);
		}
	}

	public void setSelection(GridItem[] selection) {
		checkWidget();
		deselectAll();
		for (GridItem item : selection) {
			if (item != null && !item.isDisposed()) {
				selectItem(item);
			}
		}
		if (selection.length > 0 && selection[0] != null && !selection[0].isDisposed()) {
			focusItem = selection[0];
			showItem(focusItem);
		}
		redraw();
	}

	/** Whether the user may select at all. */
	public void setSelectionEnabled(boolean selectionEnabled) {
		checkWidget();
		this.selectionEnabled = selectionEnabled;
		if (!selectionEnabled) {
			deselectAll();
		}
	}

	/** Texts of the selection: the selected cells (or rows), tab between columns, a line per row. */
	public String getSelectionTexts() {
		checkWidget();
		StringBuilder sb = new StringBuilder();
		for (GridItem item : items()) {
			if (!isSelected(item)) {
				continue;
			}
			StringBuilder line = new StringBuilder();
			boolean first = true;
			for (GridColumn column : displayOrder) {
				int i = columns.indexOf(column);
				if (!column.getVisible() || !isCellSelected(item, i)) {
					continue;
				}
				if (!first) {
					line.append('\t');
				}
				line.append(item.getText(i));
				first = false;
			}
			if (sb.length() > 0) {
				sb.append(System.lineSeparator());
			}
			sb.append(line);
		}
		return sb.toString();
	}

	public void setCellSelectionEnabled(boolean cellSelection) {
		checkWidget();
		if (this.cellSelectionEnabled != cellSelection) {
			this.cellSelectionEnabled = cellSelection;
			selectedItems.clear();
			selectedCells.clear();
			redraw();
		}
	}

	/** The selected cells as (column index, item index). */
	public Point[] getCellSelection() {
		checkWidget();
		List<Point> list = new ArrayList<>();
		if (cellSelectionEnabled) {
			for (Map.Entry<GridItem, TreeSet<Integer>> e : selectedCells.entrySet()) {
				int row = indexOf(e.getKey());
				for (int col : e.getValue()) {
					list.add(new Point(col, row));
				}
			}
		} else {
			for (GridItem item : getSelection()) {
				int row = indexOf(item);
				for (int i = 0; i < columns.size(); i++) {
					if (columns.get(i).getVisible()) {
						list.add(new Point(i, row));
					}
				}
			}
		}
		return list.toArray(new Point[0]);
	}

	/** Adds the cell (column index, item index) to the selection. */
	public void selectCell(Point cell) {
		checkWidget();
		if (cell == null || !selectionEnabled || cell.y < 0 || cell.y >= items().size()) {
			return;
		}
		GridItem item = items().get(cell.y);
		if (cellSelectionEnabled) {
			selectedCells.computeIfAbsent(item, k -> new TreeSet<>()).add(cell.x);
		} else {
			selectItem(item);
		}
		redraw();
	}

	/** Adds the cell to the selection, as {@link #selectCell(Point)}, keeping the selection otherwise. */
	public void addSelectItemToCellSelection(Point cell) {
		checkWidget();
		if (cell == null || cell.y < 0 || cell.y >= items().size()) {
			return;
		}
		GridItem item = items().get(cell.y);
		if (cellSelectionEnabled) {
			selectedCells.computeIfAbsent(item, k -> new TreeSet<>()).add(cell.x);
		} else {
			selectedItems.add(item);
		}
	}

	public void deselectCell(Point cell) {
		checkWidget();
		if (cell == null || cell.y < 0 || cell.y >= items().size()) {
			return;
		}
		GridItem item = items().get(cell.y);
		TreeSet<Integer> cols = selectedCells.get(item);
		if (cols != null) {
			cols.remove(cell.x);
			if (cols.isEmpty()) {
				selectedCells.remove(item);
			}
		}
		if (!cellSelectionEnabled) {
			selectedItems.remove(item);
		}
		redraw();
	}

	/** The selection becomes the one cell. */
	public void setCellSelection(Point cell) {
		checkWidget();
		deselectAll();
		selectCell(cell);
		if (cell != null && cell.y >= 0 && cell.y < items().size() && cell.x >= 0 && cell.x < columns.size()) {
			focusItem = items().get(cell.y);
			focusColumn = columns.get(cell.x);
			showItem(focusItem);
			showColumn(focusColumn);
		}
	}

	public void deselectAllCells() {
		checkWidget();
		selectedCells.clear();
		redraw();
	}

	/** Clears the row and cell selection and the focus item, so no row shows as chosen. */
	public void clearSelection() {
		checkWidget();
		deselectAll();
		setFocusItem(null);
	}

	// ------------------------------------------------------------------ focus

	public GridItem getFocusItem() {
		checkWidget();
		return focusItem;
	}

	public void setFocusItem(GridItem item) {
		checkWidget();
		focusItem = item;
		anchorItem = item;
		redraw();
	}

	public GridColumn getFocusColumn() {
		checkWidget();
		return focusColumn;
	}

	public void setFocusColumn(GridColumn column) {
		checkWidget();
		focusColumn = column;
		anchorColumn = column;
		redraw();
	}

	/** The focus cell as (column index, item index); -1 where there is none. */
	public Point getFocusCell() {
		checkWidget();
		return new Point(focusColumn == null ? -1 : indexOf(focusColumn), focusItem == null ? -1 : indexOf(focusItem));
	}

	/** Forgets the focus item and column. */
	public void clearFocus() {
		checkWidget();
		focusItem = null;
		focusColumn = null;
		anchorItem = null;
		anchorColumn = null;
		redraw();
	}

	// ------------------------------------------------------------------ looks

	public void setHeaderVisible(boolean show) {
		checkWidget();
		headerVisible = show;
		updateScrollBars();
		redraw();
	}

	public void setRowHeaderVisible(boolean show) {
		checkWidget();
		rowHeaderVisible = show;
		updateScrollBars();
		redraw();
	}

	public void setLinesVisible(boolean show) {
		checkWidget();
		linesVisible = show;
		redraw();
	}

	public void setFooterVisible(boolean show) {
		checkWidget();
		footerVisible = show;
		updateScrollBars();
		redraw();
	}

	public void setLineColor(Color lineColor) {
		checkWidget();
		this.lineColor = lineColor != null ? lineColor : getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
		redraw();
	}

	/** Fixed width of the row header (0: fitted to the row numbers). */
	public void setItemHeaderWidth(int width) {
		checkWidget();
		itemHeaderWidth = width;
		updateScrollBars();
		redraw();
	}

	public void setRowHeaderRenderer(DefaultRowHeaderRenderer renderer) {
		checkWidget();
		rowHeaderRenderer = renderer != null ? renderer : new DefaultRowHeaderRenderer();
		redraw();
	}

	/** Paints the cell texts struck through. */
	public void setDrawTextLine(boolean drawTextLine) {
		checkWidget();
		this.drawTextLine = drawTextLine;
		redraw();
	}

	public boolean isDrawTextLine() {
		return drawTextLine;
	}

	/** Whether the row under the mouse is highlighted. */
	public void setMouseMoveEnable(boolean mouseMoveEnable) {
		checkWidget();
		this.mouseMoveEnable = mouseMoveEnable;
		if (!mouseMoveEnable) {
			setHover(null);
		}
	}

	/** When set, the grid shows no tooltips of its own (the caller installs one). */
	public void setCustomToolTip(boolean customToolTip) {
		checkWidget();
		this.customToolTip = customToolTip;
		if (customToolTip) {
			setToolTipText(null);
		}
	}

	public boolean isCustomToolTip() {
		return customToolTip;
	}

	// ------------------------------------------------------------------ row multi-selection

	/** Row multi-selection: rows are marked through the row header (and the corner marks all). */
	public void setRowMutliSelection(boolean rowMutliSelection) {
		checkWidget();
		this.rowMutliSelection = rowMutliSelection;
		updateScrollBars();
		redraw();
	}

	public boolean isRowMutliSelection() {
		return rowMutliSelection;
	}

	/** Whether shift-click and dragging select ranges (otherwise one row or cell at a time). */
	public void setSeriesSelection(boolean seriesSelection) {
		checkWidget();
		this.seriesSelection = seriesSelection;
	}

	/** Whether a check box is painted in the row header of rows that may be marked. */
	public void setPaintCheckBox(boolean paintCheckBox) {
		checkWidget();
		this.paintCheckBox = paintCheckBox;
		updateScrollBars();
		redraw();
	}

	public boolean isPaintCheckBox() {
		return paintCheckBox;
	}

	public void setGridRowSelectCheck(IGridRowSelectCheck check) {
		this.gridRowSelectCheck = check != null ? check : new DefaultGridRowSelectCheck();
	}

	public IGridRowSelectCheck getGridRowSelectCheck() {
		return gridRowSelectCheck;
	}

	public void setRowSelectEvent(DefaultGridItemDataSelectEvent event) {
		this.rowSelectEvent = event != null ? event : new DefaultGridItemDataSelectEvent();
		redraw();
	}

	public DefaultGridItemDataSelectEvent getRowSelectEvent() {
		return rowSelectEvent;
	}

	public void setGridItemPaintEvent(IGridItemPaintEvent event) {
		this.gridItemPaintEvent = event;
		redraw();
	}

	public IGridItemPaintEvent getGridItemPaintEvent() {
		return gridItemPaintEvent;
	}

	public void setGridCornerSelectSupport(DefaultGridCornerSelectSupport support) {
		this.cornerSelectSupport = support != null ? support : new DefaultGridCornerSelectSupport();
	}

	/** Marks or unmarks one row (when it may be marked) and keeps the grid selection alike. */
	private void markRow(GridItem item, boolean select) {
		if (!gridRowSelectCheck.canRowSelect(item)) {
			return;
		}
		rowSelectEvent.selectRow(item, select);
		if (select) {
			selectItem(item);
		} else {
			deselectItem(item);
		}
	}

	/** Unmarks every marked row and clears the selection. */
	public void deselectRowSelection() {
		checkWidget();
		for (GridItem item : new ArrayList<>(items())) {
			if (rowSelectEvent.isRowSelect(item)) {
				rowSelectEvent.selectRow(item, false);
			}
		}
		deselectAll();
	}

	/** Inverts the marks of the rows that may be marked (without row multi-selection: the selection). */
	public void reverseSelectAll() {
		checkWidget();
		for (GridItem item : new ArrayList<>(items())) {
			if (rowMutliSelection) {
				if (gridRowSelectCheck.canRowSelect(item)) {
					markRow(item, !rowSelectEvent.isRowSelect(item));
				}
			} else if (isSelected(item)) {
				deselectItem(item);
			} else {
				selectItem(item);
			}
		}
		redraw();
		fireSelection(focusItem, 0);
	}

	// ------------------------------------------------------------------ listeners

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		TypedListener typed = new TypedListener(listener);
		addListener(SWT.Selection, typed);
		addListener(SWT.DefaultSelection, typed);
	}

	public void addTreeListener(TreeListener listener) {
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		TypedListener typed = new TypedListener(listener);
		addListener(SWT.Expand, typed);
		addListener(SWT.Collapse, typed);
	}

	private void fireSelection(GridItem item, int stateMask) {
		Event e = new Event();
		e.item = item;
		e.data = item;
		e.stateMask = stateMask;
		if (focusColumn != null) {
			e.index = indexOf(focusColumn);
		}
		notifyListeners(SWT.Selection, e);
	}

	/** Expands or collapses the row as the user does: Expand is sent before the children show, Collapse after they hide. */
	private void toggle(GridItem item) {
		if (item.isExpanded()) {
			item.setExpanded(false);
			for (GridItem hidden : new ArrayList<>(items())) {
				if (!hidden.isVisible() && (selectedItems.contains(hidden) || selectedCells.containsKey(hidden))) {
					deselectItem(hidden);
				}
			}
			Event e = new Event();
			e.item = item;
			notifyListeners(SWT.Collapse, e);
		} else {
			Event e = new Event();
			e.item = item;
			notifyListeners(SWT.Expand, e);
			if (!item.isDisposed()) {
				item.setExpanded(true);
			}
		}
		updateScrollBars();
		redraw();
	}

	// ------------------------------------------------------------------ mouse and keys

	private GridColumn columnEdgeAt(int x, int y) {
		if (!headerVisible || y >= headerHeight) {
			return null;
		}
		int cx = rowHeaderWidth() - hScroll;
		for (GridColumn column : displayOrder) {
			if (!column.getVisible()) {
				continue;
			}
			cx += column.getWidth();
			if (Math.abs(x - cx) <= RESIZE_MARGIN && column.getResizeable()) {
				return column;
			}
		}
		return null;
	}

	/**
	 * Whether the last mouse press was taken by the grid itself (a header, the row header, an
	 * expand toggle or a check box) rather than being a click into a cell.
	 */
	public boolean isMouseDownHandled() {
		return mouseDownHandled;
	}

	/** The row whose bottom border in the row header is at the point (rows resizable), or null. */
	private GridItem rowEdgeAt(int x, int y) {
		if (!rowsResizeable || !rowHeaderVisible || x >= rowHeaderWidth()) {
			return null;
		}
		List<GridItem> rows = visibleRows();
		int ry = headerHeight();
		int bottom = ry + dataHeight();
		for (int r = vTop; r < rows.size() && ry < bottom; r++) {
			ry += rows.get(r).getHeight();
			if (Math.abs(y - ry) <= 2) {
				return rows.get(r);
			}
		}
		return null;
	}

	private boolean isMovable(GridColumn column) {
		return columnHeaderMovable || column.isMoveableSet();
	}

	/** Moves a dragged column to the place of the shown column under x (within its group). */
	private void moveColumn(GridColumn column, int x) {
		GridColumn target = getColumn(new Point(Math.max(x, rowHeaderWidth()), headerHeight - 1));
		if (target == null) {
			List<GridColumn> vcols = visibleColumns();
			target = x < rowHeaderWidth() || vcols.isEmpty() ? null : vcols.get(vcols.size() - 1);
		}
		if (target == null || target == column || target.getColumnGroup() != column.getColumnGroup()) {
			return;
		}
		int to = displayOrder.indexOf(target);
		displayOrder.remove(column);
		displayOrder.add(to, column);
		Event me = new Event();
		me.widget = column;
		column.notifyListeners(SWT.Move, me);
		columnsChanged();
	}

	private void onMouseDown(Event e) {
		mouseDownSeen = true;
		if (!isFocusControl()) {
			forceFocus();
		}
		mouseDownHandled = true;
		Point p = new Point(e.x, e.y);
		int left = rowHeaderWidth();
		// header
		if (headerVisible && e.y < headerHeight) {
			if (e.button != 1) {
				return;
			}
			GridColumn edge = columnEdgeAt(e.x, e.y);
			if (edge != null) {
				resizeColumn = edge;
				resizeStartX = e.x;
				resizeStartWidth = edge.getWidth();
				return;
			}
			if (e.x < left) {
				cornerClicked();
				return;
			}
			// A press on the band of a column group starts nothing in this stub, whereas Nebula's
			// Grid expands or collapses a group made with SWT.TOGGLE when its toggle is clicked.
			if (groupHeaderHeight == 0 || e.y >= groupHeaderHeight || getColumn(p) == null || getColumn(p).getColumnGroup() == null) {
				pressedHeader = getColumn(p);
				pressedHeaderX = e.x;
				movingColumn = false;
			}
			return;
		}
		// footer
		if (footerVisible && e.y >= getClientArea().height - footerHeight()) {
			return;
		}
		GridItem item = getItem(p);
		if (item == null) {
			return;
		}
		// row header
		if (rowHeaderVisible && e.x < left) {
			GridItem edge = rowEdgeAt(e.x, e.y);
			if (edge != null && e.button == 1) {
				resizeItem = edge;
				resizeStartY = e.y;
				resizeStartHeight = edge.getHeight();
				return;
			}
			rowHeaderClicked(item, e);
			return;
		}
		GridColumn column = getColumn(p);
		if (column != null && e.button == 1) {
			DefaultCellRenderer renderer = column.getCellRenderer();
			if (renderer.overToggle(item, p)) {
				toggle(item);
				return;
			}
			if (renderer.handleCheckClick(item, p)) {
				focusItem = item;
				focusColumn = column;
				redraw();
				return;
			}
		} else if (column == null && columns.isEmpty() && e.button == 1 && item.hasChildren() && e.x < left + 2 + item.getLevel() * DefaultCellRenderer.INDENT + 13) {
			toggle(item);
			return;
		}
		if (!selectionEnabled) {
			mouseDownHandled = false;
			focusItem = item;
			focusColumn = column;
			redraw();
			return;
		}
		if (e.button != 1 && isSelected(item) && (column == null || isCellSelected(item, indexOf(column)))) {
			// a right click on the selection keeps it (for the context menu)
			focusItem = item;
			focusColumn = column;
			redraw();
			return;
		}
		mouseDownHandled = false;
		boolean shift = (e.stateMask & SWT.SHIFT) != 0 && seriesSelection && (getStyle() & SWT.MULTI) != 0;
		boolean ctrl = (e.stateMask & SWT.MOD1) != 0 && (getStyle() & SWT.MULTI) != 0;
		clickSelect(item, column, shift, ctrl);
		dragSelecting = e.button == 1 && seriesSelection && (getStyle() & SWT.MULTI) != 0;
		fireSelection(item, e.stateMask);
	}

	private void clickSelect(GridItem item, GridColumn column, boolean shift, boolean ctrl) {
		if (shift && anchorItem != null && !anchorItem.isDisposed()) {
			selectRange(anchorItem, anchorColumn, item, column, ctrl);
		} else if (ctrl) {
			if (cellSelectionEnabled && column != null) {
				int ci = indexOf(column);
				if (isCellSelected(item, ci)) {
					deselectCell(new Point(ci, indexOf(item)));
				} else {
					selectedCells.computeIfAbsent(item, k -> new TreeSet<>()).add(ci);
				}
			} else if (isSelected(item)) {
				deselectItem(item);
			} else {
				selectItem(item);
			}
			anchorItem = item;
			anchorColumn = column;
		} else {
			selectedItems.clear();
			selectedCells.clear();
			if (cellSelectionEnabled && column != null) {
				selectedCells.computeIfAbsent(item, k -> new TreeSet<>()).add(indexOf(column));
			} else {
				selectItem(item);
			}
			anchorItem = item;
			anchorColumn = column;
		}
		focusItem = item;
		focusColumn = column;
		redraw();
	}

	/** Selects the rows (and with cell selection the rectangle of cells) from one cell to another. */
	private void selectRange(GridItem fromItem, GridColumn fromColumn, GridItem toItem, GridColumn toColumn, boolean keep) {
		List<GridItem> rows = visibleRows();
		int r1 = rowIndex(fromItem);
		int r2 = rowIndex(toItem);
		if (r1 < 0 || r2 < 0) {
			return;
		}
		if (!keep) {
			selectedItems.clear();
			selectedCells.clear();
		}
		int c1 = fromColumn == null ? -1 : indexOf(fromColumn);
		int c2 = toColumn == null ? -1 : indexOf(toColumn);
		for (int r = Math.min(r1, r2); r <= Math.max(r1, r2); r++) {
			GridItem item = rows.get(r);
			if (cellSelectionEnabled && c1 >= 0 && c2 >= 0) {
				List<GridColumn> vcols = visibleColumns();
				int v1 = vcols.indexOf(fromColumn);
				int v2 = vcols.indexOf(toColumn);
				TreeSet<Integer> cols = selectedCells.computeIfAbsent(item, k -> new TreeSet<>());
				for (int v = Math.min(v1, v2); v <= Math.max(v1, v2); v++) {
					cols.add(indexOf(vcols.get(v)));
				}
			} else {
				selectItem(item);
			}
		}
	}

	private void rowHeaderClicked(GridItem item, Event e) {
		if (rowMutliSelection) {
			if (e.button != 1) {
				return;
			}
			if ((e.stateMask & SWT.SHIFT) != 0 && seriesSelection && anchorItem != null && !anchorItem.isDisposed()) {
				boolean select = rowSelectEvent.isRowSelect(anchorItem);
				List<GridItem> rows = visibleRows();
				int r1 = rowIndex(anchorItem);
				int r2 = rowIndex(item);
				for (int r = Math.min(r1, r2); r >= 0 && r <= Math.max(r1, r2); r++) {
					markRow(rows.get(r), select);
				}
			} else {
				markRow(item, !rowSelectEvent.isRowSelect(item));
				anchorItem = item;
			}
			focusItem = item;
			redraw();
			fireSelection(item, e.stateMask);
			return;
		}
		if (!selectionEnabled) {
			return;
		}
		if (e.button != 1 && isSelected(item)) {
			return;
		}
		boolean shift = (e.stateMask & SWT.SHIFT) != 0 && seriesSelection && (getStyle() & SWT.MULTI) != 0;
		boolean ctrl = (e.stateMask & SWT.MOD1) != 0 && (getStyle() & SWT.MULTI) != 0;
		if (shift && anchorItem != null && !anchorItem.isDisposed()) {
			selectRange(anchorItem, null, item, null, ctrl);
		} else {
			if (!ctrl) {
				selectedItems.clear();
				selectedCells.clear();
			}
			selectItem(item);
			anchorItem = item;
			anchorColumn = null;
		}
		focusItem = item;
		redraw();
		fireSelection(item, e.stateMask);
	}

	private void cornerClicked() {
		if (rowMutliSelection) {
			if (!cornerSelectSupport.canSelect()) {
				return;
			}
			boolean all = true;
			for (GridItem item : items()) {
				if (gridRowSelectCheck.canRowSelect(item) && !rowSelectEvent.isRowSelect(item)) {
					all = false;
					break;
				}
			}
			boolean selectAll = !all;
			if (!cornerSelectSupport.beforeSelect(selectAll)) {
				return;
			}
			for (GridItem item : new ArrayList<>(items())) {
				markRow(item, selectAll);
			}
			redraw();
			fireSelection(focusItem, 0);
			return;
		}
		if (selectionEnabled && ((getStyle() & SWT.MULTI) != 0 || cellSelectionEnabled)) {
			selectAll();
			fireSelection(focusItem, 0);
		}
	}

	private void onMouseUp(Event e) {
		if (!mouseDownSeen) {
			// the grid's mouse-down listener was taken off by a caller: the click is handled here
			onMouseDown(e);
		}
		mouseDownSeen = false;
		dragSelecting = false;
		if (resizeColumn != null) {
			resizeColumn = null;
			return;
		}
		if (resizeItem != null) {
			resizeItem = null;
			return;
		}
		GridColumn column = pressedHeader;
		pressedHeader = null;
		if (column == null || column.isDisposed() || e.button != 1) {
			return;
		}
		if (movingColumn) {
			movingColumn = false;
			moveColumn(column, e.x);
			return;
		}
		if (getColumn(new Point(e.x, e.y)) != column || e.y >= headerHeight) {
			return;
		}
		IGridColumnSortEvent sortEvent = column.getSortEvent();
		if (sortEvent != null) {
			int sort = column.getSort();
			int next = sort == SWT.NONE ? SWT.UP : sort == SWT.UP ? SWT.DOWN : SWT.NONE;
			column.setSort(next);
			sortEvent.sort(next);
		}
		if (!column.isDisposed()) {
			Event se = new Event();
			se.widget = column;
			column.notifyListeners(SWT.Selection, se);
		}
	}

	private void onMouseMove(Event e) {
		if (resizeColumn != null) {
			if (!resizeColumn.isDisposed()) {
				resizeColumn.setWidth(Math.max(4, resizeStartWidth + e.x - resizeStartX));
			}
			return;
		}
		if (resizeItem != null) {
			if (!resizeItem.isDisposed()) {
				resizeItem.setHeight(Math.max(4, resizeStartHeight + e.y - resizeStartY));
			}
			return;
		}
		if (pressedHeader != null && (e.stateMask & SWT.BUTTON1) != 0 && isMovable(pressedHeader)
				&& Math.abs(e.x - pressedHeaderX) > RESIZE_MARGIN) {
			movingColumn = true;
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			return;
		}
		GridColumn edge = columnEdgeAt(e.x, e.y);
		if (edge != null) {
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
		} else if (rowEdgeAt(e.x, e.y) != null) {
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZENS));
		} else {
			setCursor((Cursor) null);
		}
		Point p = new Point(e.x, e.y);
		GridItem item = getItem(p);
		if (dragSelecting && item != null && anchorItem != null && !anchorItem.isDisposed() && (e.stateMask & SWT.BUTTON1) != 0) {
			GridColumn column = getColumn(p);
			if (item != focusItem || column != focusColumn) {
				selectRange(anchorItem, anchorColumn, item, column != null ? column : focusColumn, false);
				focusItem = item;
				if (column != null) {
					focusColumn = column;
				}
				redraw();
				fireSelection(item, e.stateMask);
			}
		}
		if (mouseMoveEnable) {
			setHover(item);
		}
	}

	private void setHover(GridItem item) {
		if (hoverItem != item) {
			hoverItem = item;
			if (!isDisposed()) {
				redraw();
			}
		}
	}

	private void onMouseHover(Event e) {
		if (customToolTip) {
			return;
		}
		Point p = new Point(e.x, e.y);
		GridItem item = getItem(p);
		GridColumn column = getColumn(p);
		String tip = null;
		if (item != null && column != null) {
			int index = indexOf(column);
			tip = item.getToolTipText(index);
			if (tip == null) {
				String text = item.getText(index);
				GC gc = gc();
				gc.setFont(item.getFont(index));
				if (!column.getWordWrap() && gc.textExtent(text).x > column.getWidth() - 8) {
					tip = text;
				}
			}
		}
		// A cut-off cell text goes to the control's plain tooltip in this stub, whereas Nebula's
		// Grid shows it in its own in-place tooltip over the cell.
		if (tip == null ? getToolTipText() != null : !tip.equals(getToolTipText())) {
			setToolTipText(tip);
		}
	}

	private void onMouseDoubleClick(Event e) {
		Point p = new Point(e.x, e.y);
		if (headerVisible && e.y < headerHeight) {
			GridColumn edge = columnEdgeAt(e.x, e.y);
			if (edge != null) {
				edge.pack();
			}
			return;
		}
		GridItem item = getItem(p);
		if (item == null || (rowHeaderVisible && e.x < rowHeaderWidth())) {
			return;
		}
		GridColumn column = getColumn(p);
		if (column != null && column.getCellRenderer().overToggle(item, p)) {
			return;
		}
		Event de = new Event();
		de.item = item;
		de.data = item;
		de.stateMask = e.stateMask;
		de.x = e.x;
		de.y = e.y;
		notifyListeners(SWT.DefaultSelection, de);
	}

	private void onTraverse(Event e) {
		switch (e.detail) {
		case SWT.TRAVERSE_TAB_NEXT:
		case SWT.TRAVERSE_TAB_PREVIOUS:
		case SWT.TRAVERSE_ESCAPE:
		case SWT.TRAVERSE_MNEMONIC:
			e.doit = true;
			break;
		default:
			e.doit = false;
		}
	}

	private void onKeyDown(Event e) {
		List<GridItem> rows = visibleRows();
		if (e.character == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
			if (focusItem != null) {
				Event de = new Event();
				de.item = focusItem;
				de.data = focusItem;
				notifyListeners(SWT.DefaultSelection, de);
			}
			return;
		}
		if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == 'a' || e.keyCode == 'A')) {
			selectAll();
			fireSelection(focusItem, e.stateMask);
			return;
		}
		if (rows.isEmpty()) {
			return;
		}
		int row = rowIndex(focusItem);
		GridItem target = null;
		GridColumn targetColumn = focusColumn;
		List<GridColumn> vcols = visibleColumns();
		int page = Math.max(1, dataHeight() / Math.max(1, itemHeight) - 1);
		switch (e.keyCode) {
		case SWT.ARROW_UP:
			target = rows.get(Math.max(0, row - 1));
			break;
		case SWT.ARROW_DOWN:
			target = rows.get(Math.min(rows.size() - 1, row + 1));
			break;
		case SWT.PAGE_UP:
			target = rows.get(Math.max(0, row - page));
			break;
		case SWT.PAGE_DOWN:
			target = rows.get(Math.min(rows.size() - 1, row + page));
			break;
		case SWT.HOME:
			target = rows.get(0);
			break;
		case SWT.END:
			target = rows.get(rows.size() - 1);
			break;
		case SWT.ARROW_LEFT:
		case SWT.ARROW_RIGHT: {
			boolean right = e.keyCode == SWT.ARROW_RIGHT;
			if (cellSelectionEnabled && !vcols.isEmpty()) {
				int c = focusColumn == null ? -1 : vcols.indexOf(focusColumn);
				c = right ? Math.min(vcols.size() - 1, c + 1) : Math.max(0, c - 1);
				targetColumn = vcols.get(c);
				target = focusItem != null ? focusItem : rows.get(0);
			} else if (focusItem != null && focusItem.hasChildren() && focusItem.isExpanded() != right) {
				toggle(focusItem);
				return;
			} else {
				return;
			}
			break;
		}
		case SWT.KEYPAD_ADD:
		case SWT.KEYPAD_SUBTRACT:
			if (focusItem != null && focusItem.hasChildren() && focusItem.isExpanded() != (e.keyCode == SWT.KEYPAD_ADD)) {
				toggle(focusItem);
			}
			return;
		default:
			return;
		}
		if (target == null) {
			return;
		}
		if (targetColumn == null && cellSelectionEnabled && !vcols.isEmpty()) {
			targetColumn = vcols.get(0);
		}
		if (selectionEnabled) {
			boolean shift = (e.stateMask & SWT.SHIFT) != 0 && seriesSelection && (getStyle() & SWT.MULTI) != 0;
			if (shift && anchorItem != null && !anchorItem.isDisposed()) {
				selectRange(anchorItem, anchorColumn, target, targetColumn, false);
				focusItem = target;
				focusColumn = targetColumn;
			} else {
				clickSelect(target, targetColumn, false, false);
			}
		} else {
			focusItem = target;
			focusColumn = targetColumn;
		}
		showItem(target);
		if (targetColumn != null) {
			showColumn(targetColumn);
		}
		redraw();
		fireSelection(target, e.stateMask);
	}
}
