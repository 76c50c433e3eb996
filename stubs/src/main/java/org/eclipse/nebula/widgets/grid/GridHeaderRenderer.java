// Stand-in for Nebula's column header renderer, written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Paints a column header (value: the {@link GridColumn}): its text, wrapped when the column
 * wraps, and the sort arrow.
 */
public class GridHeaderRenderer extends GridRenderer {

	@Override
	public void paint(GC gc, Object value) {
		GridColumn column = (GridColumn) value;
		Rectangle b = getBounds();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(b);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawLine(b.x + b.width - 1, b.y, b.x + b.width - 1, b.y + b.height - 1);
		gc.drawLine(b.x, b.y + b.height - 1, b.x + b.width - 1, b.y + b.height - 1);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		int arrow = column.getSort() == SWT.NONE ? 0 : 10;
		Rectangle textArea = new Rectangle(b.x + 3, b.y + 2, Math.max(0, b.width - 6 - arrow), Math.max(0, b.height - 4));
		GridPaint.drawText(gc, column.getText(), textArea, SWT.CENTER, column.getWordWrap(), true);
		if (arrow > 0) {
			int ax = b.x + b.width - 12;
			int ay = b.y + b.height / 2;
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
			if (column.getSort() == SWT.UP) {
				gc.fillPolygon(new int[] { ax, ay + 2, ax + 8, ay + 2, ax + 4, ay - 3 });
			} else {
				gc.fillPolygon(new int[] { ax, ay - 2, ax + 8, ay - 2, ax + 4, ay + 3 });
			}
		}
	}

	/** The height the header needs for the column's text at the given width. */
	public int computeHeight(GC gc, GridColumn column) {
		Point p = GridPaint.textExtent(gc, column.getText(), column.getWordWrap() ? Math.max(1, column.getWidth() - 6) : -1);
		return p.y + 6;
	}
}
