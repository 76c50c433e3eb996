// Stand-in for the grid's cell renderer DefaultCellRenderer (Nebula Grid with this program's customisations), written here from the callers.
package org.eclipse.nebula.jface.gridviewer.cellrenderer;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.GridPaint;
import org.eclipse.nebula.widgets.grid.GridRenderer;
import org.eclipse.nebula.widgets.grid.intf.IGridItemPaintEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * Paints the cells of one column (value: the {@link GridItem}): background, the tree indent and
 * toggle in the tree column, a check box in a check column, the image and the text. Subclasses
 * decide per row whether the check box shows ({@link #isCheck(GridItem)}) and what a tick does
 * ({@link #doSelectCheckCell(GridItem)}).
 */
public class DefaultCellRenderer extends GridRenderer {
	/** Horizontal indent per tree level. */
	public static final int INDENT = 16;
	private static final int TOGGLE = 9;
	private static final int CHECK = 13;

	private GridColumn column;

	/** The point (grid coordinates) of the click being handled as a tick, carried in the check event. */
	private Point checkPoint;

	/** Set by the column this renderer paints. */
	public void setColumn(GridColumn column) {
		this.column = column;
	}

	public GridColumn getColumn() {
		return column;
	}

	@Override
	public void paint(GC gc, Object value) {
		paintCell(gc, (GridItem) value, true);
	}

	/** Paints the cell as {@link #paint} does, but never with a check box. */
	public void paintUncheck(GC gc, Object value) {
		paintCell(gc, (GridItem) value, false);
	}

	/** Whether this column shows the tree (the grid has child rows and this is its tree column). */
	private boolean isTreeColumn() {
		return column.isTree() && column.getParent().isTree();
	}

	/** Cleared by a renderer that paints some rows of a check column without a check box. */
	private boolean check = true;

	/** Whether the following paints may draw the check box (a check column's rows still need it). */
	public void setCheck(boolean check) {
		this.check = check;
	}

	/** Whether the column shows check boxes at all (made with SWT.CHECK, or the first column of a SWT.CHECK grid). */
	public boolean isCheck() {
		if (column == null || !check) {
			return false;
		}
		Grid grid = column.getParent();
		return column.isCheck() || ((grid.getStyle() & SWT.CHECK) != 0 && grid.indexOf(column) == 0);
	}

	/** Whether the row shows a check box in this column. */
	public boolean isCheck(GridItem item) {
		return isCheck();
	}

	/**
	 * A click on the check box: flips the tick; in row multi-selection mode the row selection
	 * follows the tick. Sends a Selection event with detail SWT.CHECK (with the click's x/y, which
	 * listeners use to find the clicked column).
	 */
	protected void doSelectCheckCell(GridItem item) {
		Grid grid = item.getParent();
		int index = grid.indexOf(column);
		boolean checked = !item.getChecked(index);
		if (grid.isRowMutliSelection() && grid.getGridRowSelectCheck().canRowSelect(item)) {
			grid.getRowSelectEvent().selectRow(item, checked);
		}
		item.setChecked(index, checked);
		Event e = new Event();
		e.item = item;
		e.data = item;
		e.detail = SWT.CHECK;
		e.index = index;
		if (checkPoint != null) {
			e.x = checkPoint.x;
			e.y = checkPoint.y;
		}
		grid.notifyListeners(SWT.Selection, e);
	}

	/** Asked by the grid on a click: handles a click on the check box and says whether it was one. */
	public boolean handleCheckClick(GridItem item, Point point) {
		if (column == null || !column.getCheckable() || !isCheck(item)) {
			return false;
		}
		Rectangle r = getCheckBounds(item);
		if (r == null || !r.contains(point)) {
			return false;
		}
		checkPoint = point;
		try {
			doSelectCheckCell(item);
		} finally {
			checkPoint = null;
		}
		return true;
	}

	/** Whether the point (grid coordinates) is over the row's expand toggle in this column. */
	public boolean overToggle(GridItem item, Point point) {
		Rectangle r = getToggleBounds(item);
		return r != null && point != null && r.contains(point);
	}

	/** Bounds of the expand toggle of the row in this column, or null when it has none. */
	public Rectangle getToggleBounds(GridItem item) {
		if (column == null || !isTreeColumn() || !item.hasChildren()) {
			return null;
		}
		Rectangle cell = item.getBounds(item.getParent().indexOf(column));
		if (cell.width == 0) {
			return null;
		}
		int x = cell.x + 2 + item.getLevel() * INDENT;
		return new Rectangle(x - 2, cell.y, TOGGLE + 4, cell.height);
	}

	private Rectangle getCheckBounds(GridItem item) {
		Rectangle cell = item.getBounds(item.getParent().indexOf(column));
		if (cell.width == 0) {
			return null;
		}
		int x = cell.x + 2;
		if (isTreeColumn()) {
			x += item.getLevel() * INDENT + TOGGLE + 4;
		}
		return new Rectangle(x, cell.y + (cell.height - CHECK) / 2, CHECK, CHECK);
	}

	/** The row background tinted a little towards the selection colour. */
	private Color hoverColor(Color base) {
		RGB b = base.getRGB();
		RGB t = getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION).getRGB();
		return new Color(getDisplay(), (b.red * 6 + t.red) / 7, (b.green * 6 + t.green) / 7, (b.blue * 6 + t.blue) / 7);
	}

	private void paintCell(GC gc, GridItem item, boolean withCheck) {
		Grid grid = item.getParent();
		int index = grid.indexOf(column);
		Rectangle b = getBounds();
		IGridItemPaintEvent paintEvent = grid.getGridItemPaintEvent();

		Color bg = paintEvent == null ? null : paintEvent.getSelectBackground(item);
		Color fg = paintEvent == null ? null : paintEvent.getSelectForeground(item);
		if (isSelected()) {
			if (bg == null) {
				bg = getDisplay().getSystemColor(grid.isFocusControl() ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_WIDGET_LIGHT_SHADOW);
			}
			if (fg == null) {
				fg = getDisplay().getSystemColor(grid.isFocusControl() ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND);
			}
		} else if (isHover() && bg == null) {
			bg = hoverColor(item.getBackground(index));
		}
		if (bg == null) {
			bg = item.getBackground(index);
		}
		if (fg == null) {
			fg = item.getForeground(index);
		}
		gc.setBackground(bg);
		gc.fillRectangle(b);

		int x = b.x + 2;
		if (isTreeColumn()) {
			x += item.getLevel() * INDENT;
			if (item.hasChildren()) {
				GridPaint.drawToggle(gc, x, b.y + (b.height - TOGGLE) / 2, item.isExpanded());
			}
			x += TOGGLE + 4;
		}
		if (isCheck()) {
			if (withCheck && isCheck(item)) {
				GridPaint.drawCheckBox(gc, x, b.y + (b.height - CHECK) / 2, item.getChecked(index), item.getGrayed(index), column.getCheckable());
			}
			x += CHECK + 3;
		}
		Image image = item.getImage(index);
		if (image != null) {
			Rectangle ib = image.getBounds();
			gc.drawImage(image, x, b.y + (b.height - ib.height) / 2);
			x += ib.width + 3;
		}

		Font font = item.getFont(index);
		if (paintEvent != null) {
			Font f = paintEvent.getSelectFont(item, font);
			if (f != null) {
				font = f;
			}
		}
		gc.setFont(font);
		gc.setForeground(fg);
		Rectangle textArea = new Rectangle(x, b.y + 1, Math.max(0, b.x + b.width - x - 3), Math.max(0, b.height - 2));
		String text = item.getText(index);
		GridPaint.drawText(gc, text, textArea, column.getAlignment(), column.getWordWrap(), true);
		if (grid.isDrawTextLine() && text != null && !text.isEmpty()) {
			int w = Math.min(textArea.width, GridPaint.textExtent(gc, text, column.getWordWrap() ? textArea.width : -1).x);
			int tx = textArea.x;
			if ((column.getAlignment() & SWT.CENTER) != 0) {
				tx += (textArea.width - w) / 2;
			} else if ((column.getAlignment() & SWT.RIGHT) != 0) {
				tx += textArea.width - w;
			}
			int y = b.y + b.height / 2;
			gc.drawLine(tx, y, tx + w, y);
		}
		if (isFocus()) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			gc.drawRectangle(b.x, b.y, b.width - 1, b.height - 1);
		}
	}
}
