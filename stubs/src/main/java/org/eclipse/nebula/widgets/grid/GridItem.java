// Stand-in for Nebula's GridItem, written here from the callers.
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;

/**
 * One row of a {@link Grid}: a text, image, colours, font and check state per column, and
 * child rows when the grid shows a tree.
 */
public class GridItem extends Item {
	private final Grid grid;
	private final GridItem parentItem;
	final List<GridItem> children = new ArrayList<>();
	private final int level;
	private boolean expanded;
	private boolean visible = true;
	private boolean rowSelected;
	private int height = -1;
	private String headerText;
	private Color background;
	private Color foreground;
	private Font font;
	private Color headerBackground;
	/** per column state, keyed by the column's creation index */
	private final Map<Integer, Cell> cells = new HashMap<>();
	/** position in the grid's flat item list (kept by the grid) */
	int flatIndex = -1;
	/** a placeholder row of a virtual grid, not yet given to the SetData listeners */
	boolean virtualPending;
	/** position among the shown rows (kept by the grid) */
	int visibleIndex = -1;

	/** Cell state of one column. */
	static final class Cell {
		String text = "";
		Image image;
		Color background;
		Color foreground;
		Font font;
		boolean checked;
		boolean grayed;
		String toolTip;
		int columnSpan;
		int rowSpan;
	}

	public GridItem(Grid parent, int style) {
		this(parent, style, -1);
	}

	public GridItem(Grid parent, int style, int index) {
		super(parent, style);
		this.grid = parent;
		this.parentItem = null;
		this.level = 0;
		grid.createItem(this, index);
	}

	public GridItem(GridItem parent, int style) {
		this(parent, style, -1);
	}

	public GridItem(GridItem parent, int style, int index) {
		super(parent, style);
		this.grid = parent.grid;
		this.parentItem = parent;
		this.level = parent.level + 1;
		grid.createItem(this, index);
	}

	private Cell cell(int column, boolean create) {
		Cell c = cells.get(column);
		if (c == null && create) {
			c = new Cell();
			cells.put(column, c);
		}
		return c;
	}

	@Override
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		for (GridItem child : new ArrayList<>(children)) {
			child.dispose();
		}
		grid.disposeItem(this);
		super.dispose();
	}

	public Grid getParent() {
		checkWidget();
		return grid;
	}

	public GridItem getParentItem() {
		checkWidget();
		return parentItem;
	}

	/** Depth in the tree: 0 for a top-level row. */
	public int getLevel() {
		checkWidget();
		return level;
	}

	public GridItem[] getItems() {
		checkWidget();
		return children.toArray(new GridItem[0]);
	}

	public int getItemCount() {
		checkWidget();
		return children.size();
	}

	public GridItem getItem(int index) {
		checkWidget();
		if (index < 0 || index >= children.size()) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		return children.get(index);
	}

	public int indexOf(GridItem item) {
		checkWidget();
		return children.indexOf(item);
	}

	public boolean hasChildren() {
		checkWidget();
		return !children.isEmpty();
	}

	public boolean isExpanded() {
		checkWidget();
		return expanded;
	}

	/** Shows or hides the children; no Expand/Collapse event is sent. */
	public void setExpanded(boolean expanded) {
		checkWidget();
		if (this.expanded != expanded) {
			this.expanded = expanded;
			grid.rowsChanged();
		}
	}

	/** Whether the row is shown: not hidden itself and no collapsed or hidden row above it. */
	public boolean isVisible() {
		checkWidget();
		if (!visible) {
			return false;
		}
		GridItem p = parentItem;
		while (p != null) {
			if (!p.expanded || !p.visible) {
				return false;
			}
			p = p.parentItem;
		}
		return true;
	}

	public void setVisible(boolean visible) {
		checkWidget();
		if (this.visible != visible) {
			this.visible = visible;
			grid.rowsChanged();
		}
	}

	@Override
	public String getText() {
		return getText(0);
	}

	@Override
	public void setText(String string) {
		setText(0, string);
	}

	public String getText(int column) {
		checkWidget();
		grid.fill(this);
		Cell c = cell(column, false);
		return c == null ? "" : c.text;
	}

	public void setText(int column, String text) {
		checkWidget();
		if (text == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		cell(column, true).text = text;
		grid.itemChanged(this);
	}

	public Image getImage(int column) {
		checkWidget();
		grid.fill(this);
		Cell c = cell(column, false);
		return c == null ? null : c.image;
	}

	public void setImage(int column, Image image) {
		checkWidget();
		cell(column, true).image = image;
		grid.itemChanged(this);
	}

	@Override
	public Image getImage() {
		return getImage(0);
	}

	@Override
	public void setImage(Image image) {
		setImage(0, image);
	}

	public Color getBackground() {
		checkWidget();
		return background != null ? background : grid.getBackground();
	}

	public void setBackground(Color background) {
		checkWidget();
		this.background = background;
		grid.redraw();
	}

	/** The cell's own background, else the row's, else the grid's. */
	public Color getBackground(int column) {
		checkWidget();
		grid.fill(this);
		Cell c = cell(column, false);
		return c != null && c.background != null ? c.background : getBackground();
	}

	public void setBackground(int column, Color background) {
		checkWidget();
		cell(column, true).background = background;
		grid.redraw();
	}

	public Color getForeground() {
		checkWidget();
		return foreground != null ? foreground : grid.getForeground();
	}

	public Color getForeground(int column) {
		checkWidget();
		grid.fill(this);
		Cell c = cell(column, false);
		return c != null && c.foreground != null ? c.foreground : getForeground();
	}

	public void setForeground(int column, Color foreground) {
		checkWidget();
		cell(column, true).foreground = foreground;
		grid.redraw();
	}

	public Font getFont() {
		checkWidget();
		return font != null ? font : grid.getFont();
	}

	public Font getFont(int column) {
		checkWidget();
		grid.fill(this);
		Cell c = cell(column, false);
		return c != null && c.font != null ? c.font : getFont();
	}

	public void setFont(int column, Font font) {
		checkWidget();
		cell(column, true).font = font;
		grid.itemChanged(this);
	}

	/** The check state of the first column. */
	public boolean getChecked() {
		return getChecked(0);
	}

	public void setChecked(boolean checked) {
		setChecked(0, checked);
	}

	public boolean getChecked(int column) {
		checkWidget();
		Cell c = cell(column, false);
		return c != null && c.checked;
	}

	public void setChecked(int column, boolean checked) {
		checkWidget();
		cell(column, true).checked = checked;
		grid.redraw();
	}

	/**
	 * Sets the check state of a cell as a property of the row, without repainting: used while the
	 * row selection is mirrored into a check column.
	 */
	public void setCheckedProperty(int column, boolean checked) {
		checkWidget();
		cell(column, true).checked = checked;
	}

	public boolean getGrayed(int column) {
		checkWidget();
		Cell c = cell(column, false);
		return c != null && c.grayed;
	}

	public String getToolTipText(int column) {
		checkWidget();
		Cell c = cell(column, false);
		return c == null ? null : c.toolTip;
	}

	public void setToolTipText(int column, String tooltip) {
		checkWidget();
		cell(column, true).toolTip = tooltip;
	}

	/** How many further columns the cell covers to its right. */
	public int getColumnSpan(int column) {
		checkWidget();
		Cell c = cell(column, false);
		return c == null ? 0 : c.columnSpan;
	}

	public void setColumnSpan(int column, int span) {
		checkWidget();
		cell(column, true).columnSpan = Math.max(0, span);
		grid.redraw();
	}

	/** How many further rows the cell covers below it. */
	public int getRowSpan(int column) {
		checkWidget();
		Cell c = cell(column, false);
		return c == null ? 0 : c.rowSpan;
	}

	public void setRowSpan(int column, int span) {
		checkWidget();
		cell(column, true).rowSpan = Math.max(0, span);
		grid.redraw();
	}

	/** Row height in pixels; the grid's item height unless set for this row. */
	public int getHeight() {
		checkWidget();
		return height > 0 ? height : grid.getItemHeight();
	}

	public void setHeight(int height) {
		checkWidget();
		// A height below 1 clears the row's own height here, so getHeight falls back to the grid's
		// item height; Nebula's GridItem.setHeight instead rejects such a height with
		// SWT.ERROR_INVALID_ARGUMENT.
		this.height = height < 1 ? -1 : height;
		grid.layoutChanged();
	}

	/** Fits the row height to its wrapped cell texts. */
	public void pack() {
		checkWidget();
		int h = grid.computeItemHeight(this);
		setHeight(h);
	}

	/** Text shown in the row header; the row number when never set. */
	public String getHeaderText() {
		checkWidget();
		return headerText;
	}

	public Color getHeaderBackground() {
		checkWidget();
		return headerBackground;
	}

	/** Bounds of a cell in grid coordinates; empty when the row or column is not shown. */
	public Rectangle getBounds(int column) {
		checkWidget();
		return grid.getCellBounds(this, column);
	}

	/** Sends an event of the given type from the grid with this item as its item. */
	public void fireEvent(int eventType) {
		checkWidget();
		Event e = new Event();
		e.item = this;
		e.widget = grid;
		grid.notifyListeners(eventType, e);
	}

	/** Row selection kept on the item (row multi-selection mode with the default select event). */
	public boolean isRowSelected() {
		return rowSelected;
	}

	public void setRowSelected(boolean rowSelected) {
		this.rowSelected = rowSelected;
		grid.redraw();
	}

	/** Makes room for a column inserted at the given index. */
	void columnInserted(int columnIndex) {
		Map<Integer, Cell> moved = new HashMap<>();
		for (Map.Entry<Integer, Cell> e : cells.entrySet()) {
			int k = e.getKey();
			moved.put(k < columnIndex ? k : k + 1, e.getValue());
		}
		cells.clear();
		cells.putAll(moved);
	}

	/** Drops the per-column state of a removed column (its creation index). */
	void columnRemoved(int columnIndex) {
		Map<Integer, Cell> moved = new HashMap<>();
		for (Map.Entry<Integer, Cell> e : cells.entrySet()) {
			int k = e.getKey();
			if (k < columnIndex) {
				moved.put(k, e.getValue());
			} else if (k > columnIndex) {
				moved.put(k - 1, e.getValue());
			}
		}
		cells.clear();
		cells.putAll(moved);
	}
}
