// Stand-in for Nebula's column footer renderer, written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Paints a column footer (value: the {@link GridColumn}). A subclass gives the text (none by
 * default) and may change its alignment (by default the column's).
 */
public class GridFooterRenderer extends GridRenderer {

	@Override
	public void paint(GC gc, Object value) {
		GridColumn column = (GridColumn) value;
		Rectangle b = getBounds();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(b);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawLine(b.x, b.y, b.x + b.width - 1, b.y);
		gc.drawLine(b.x + b.width - 1, b.y, b.x + b.width - 1, b.y + b.height - 1);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		GridPaint.drawText(gc, getFooterText(column), new Rectangle(b.x + 3, b.y + 1, Math.max(0, b.width - 6), Math.max(0, b.height - 2)),
				getFooterAlignment(column), false, true);
	}

	/** The text shown in the column's footer: none unless a subclass gives one. */
	protected String getFooterText(GridColumn column) {
		return "";
	}

	/** SWT.LEFT, SWT.CENTER or SWT.RIGHT. */
	protected int getFooterAlignment(GridColumn column) {
		return column.getAlignment();
	}
}
