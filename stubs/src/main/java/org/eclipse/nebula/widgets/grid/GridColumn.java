// Stand-in for Nebula's GridColumn, written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.intf.IGridColumnSortEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A column of a {@link Grid}, optionally under a {@link GridColumnGroup}. Cells are painted by
 * the column's cell renderer; a column made with SWT.CHECK shows a check box in its cells.
 */
public class GridColumn extends Item {
	private final Grid grid;
	private GridColumnGroup group;
	private int width = 60;
	private boolean visible = true;
	private boolean notModifyVisible;
	private boolean checkable = true;
	private boolean moveable;
	private boolean resizeable = true;
	private boolean wordWrap;
	private boolean tree;
	private int alignment = SWT.LEFT;
	private int sort = SWT.NONE;
	private String fieldName;
	private IGridColumnSortEvent sortEvent;
	private DefaultCellRenderer cellRenderer;
	private GridHeaderRenderer headerRenderer = new GridHeaderRenderer();
	private GridFooterRenderer footerRenderer = new GridFooterRenderer();

	public GridColumn(Grid parent, int style) {
		this(parent, style, -1);
	}

	public GridColumn(Grid parent, int style, int index) {
		super(parent, style);
		this.grid = parent;
		init(style);
		grid.createColumn(this, index);
	}

	public GridColumn(GridColumnGroup group, int style) {
		super(group.getParent(), style);
		this.grid = group.getParent();
		init(style);
		grid.createColumn(this, -1);
		setGroup(group);
	}

	private void init(int style) {
		if ((style & SWT.CENTER) != 0) {
			alignment = SWT.CENTER;
		} else if ((style & SWT.RIGHT) != 0) {
			alignment = SWT.RIGHT;
		}
		setCellRenderer(new DefaultCellRenderer());
	}

	@Override
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		grid.disposeColumn(this);
		if (group != null) {
			group.removeColumn(this);
		}
		super.dispose();
	}

	public Grid getParent() {
		checkWidget();
		return grid;
	}

	@Override
	public void setText(String string) {
		super.setText(string);
		grid.columnsChanged();
	}

	public int getWidth() {
		checkWidget();
		return width;
	}

	public void setWidth(int width) {
		checkWidget();
		this.width = Math.max(0, width);
		grid.columnsChanged();
	}

	/** Fits the width to the header text and the texts of the column's cells. */
	public void pack() {
		checkWidget();
		setWidth(grid.computeColumnWidth(this));
	}

	public boolean getVisible() {
		checkWidget();
		return visible;
	}

	/** Whether the column is shown (its group, if any, holds no further state). */
	public boolean isVisible() {
		return getVisible();
	}

	public void setVisible(boolean visible) {
		checkWidget();
		if (this.visible != visible) {
			this.visible = visible;
			grid.columnsChanged();
			notifyListeners(visible ? SWT.Show : SWT.Hide, new org.eclipse.swt.widgets.Event());
		}
	}

	/** Whether the column's visibility is fixed, so column settings may not show or hide it. */
	public boolean isNotModifyVisible() {
		return notModifyVisible;
	}

	public void setNotModifyVisible(boolean notModifyVisible) {
		this.notModifyVisible = notModifyVisible;
	}

	/** Whether the user may tick the check boxes of this column. */
	public boolean getCheckable() {
		checkWidget();
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		checkWidget();
		this.checkable = checkable;
	}

	/** Whether the column shows check boxes (made with SWT.CHECK). */
	public boolean isCheck() {
		return (getStyle() & SWT.CHECK) != 0;
	}

	boolean isMoveableSet() {
		return moveable;
	}

	/** Whether the user may drag the column's header to another place. */
	public void setMoveable(boolean moveable) {
		this.moveable = moveable;
	}

	public boolean getResizeable() {
		return resizeable;
	}

	public void setResizeable(boolean resizeable) {
		this.resizeable = resizeable;
	}

	public boolean getWordWrap() {
		return wordWrap;
	}

	/** Wraps the cell texts (and the header text) at the column width. */
	public void setWordWrap(boolean wordWrap) {
		checkWidget();
		this.wordWrap = wordWrap;
		grid.columnsChanged();
	}

	/** Whether the column shows the tree (indent and expand toggles). */
	public boolean isTree() {
		return tree || (!grid.hasTreeColumn() && grid.getFirstVisibleColumn() == this);
	}

	boolean isTreeSet() {
		return tree;
	}

	public void setTree(boolean tree) {
		this.tree = tree;
		grid.redraw();
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
		grid.redraw();
	}

	/** SWT.UP, SWT.DOWN or SWT.NONE: the arrow shown in the header. */
	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		checkWidget();
		this.sort = sort;
		grid.redraw();
	}

	/** Told when a header click changes the sort: the column then turns NONE, UP, DOWN, NONE, ... */
	public void setSortEvent(IGridColumnSortEvent sortEvent) {
		this.sortEvent = sortEvent;
	}

	public IGridColumnSortEvent getSortEvent() {
		return sortEvent;
	}

	/** The property name of the row data the column shows. */
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public GridColumnGroup getColumnGroup() {
		checkWidget();
		return group;
	}

	/** Moves the column under the group (null: under none). */
	public void setGroup(GridColumnGroup group) {
		checkWidget();
		if (this.group != null) {
			this.group.removeColumn(this);
		}
		this.group = group;
		if (group != null) {
			group.addColumn(this);
		}
		grid.columnsChanged();
	}

	public DefaultCellRenderer getCellRenderer() {
		return cellRenderer;
	}

	public void setCellRenderer(DefaultCellRenderer cellRenderer) {
		this.cellRenderer = cellRenderer;
		cellRenderer.setColumn(this);
		grid.redraw();
	}

	public GridHeaderRenderer getHeaderRenderer() {
		return headerRenderer;
	}

	public void setHeaderRenderer(GridHeaderRenderer headerRenderer) {
		this.headerRenderer = headerRenderer;
		grid.columnsChanged();
	}

	public GridFooterRenderer getFooterRenderer() {
		return footerRenderer;
	}

	public void setFooterRenderer(GridFooterRenderer footerRenderer) {
		this.footerRenderer = footerRenderer;
		grid.redraw();
	}

	/** Told (widgetSelected) when the column header is clicked. */
	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		TypedListener typed = new TypedListener(listener);
		addListener(SWT.Selection, typed);
		addListener(SWT.DefaultSelection, typed);
	}
}
