// Stand-in for Nebula's DefaultRowHeaderRenderer, written here from the callers.
package org.eclipse.nebula.widgets.grid.internal;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.GridPaint;
import org.eclipse.nebula.widgets.grid.GridRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Paints a row header (value: the {@link GridItem}): the header text, by default the row's own
 * header text or else its 1-based number among the shown rows; in row multi-selection mode a check box (when the
 * grid paints them) and the selection shade of selected rows.
 */
public class DefaultRowHeaderRenderer extends GridRenderer {

	@Override
	public void paint(GC gc, Object value) {
		GridItem item = (GridItem) value;
		Grid grid = item.getParent();
		Rectangle b = getBounds();
		Color bg = getHeaderBackground(item);
		boolean rowSelected = grid.isRowMutliSelection() && grid.getRowSelectEvent().isRowSelect(item);
		if (bg == null) {
			bg = getDisplay().getSystemColor(rowSelected || isSelected() ? SWT.COLOR_WIDGET_NORMAL_SHADOW : SWT.COLOR_WIDGET_BACKGROUND);
		}
		gc.setBackground(bg);
		gc.fillRectangle(b);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawLine(b.x + b.width - 1, b.y, b.x + b.width - 1, b.y + b.height - 1);
		gc.drawLine(b.x, b.y + b.height - 1, b.x + b.width - 1, b.y + b.height - 1);
		int x = b.x + 2;
		if (grid.isRowMutliSelection() && grid.isPaintCheckBox() && grid.getGridRowSelectCheck().canRowSelect(item)) {
			GridPaint.drawCheckBox(gc, x, b.y + (b.height - 13) / 2, rowSelected, false, true);
			x += 15;
		}
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		String text = getHeaderText(item);
		GridPaint.drawText(gc, text, new Rectangle(x, b.y, Math.max(0, b.x + b.width - x - 2), b.height), SWT.CENTER, false, true);
	}

	/** Text of the row header: the row's header text, or else its 1-based position among the shown rows. */
	public String getHeaderText(GridItem item) {
		String text = item.getHeaderText();
		if (text == null) {
			text = String.valueOf(item.getParent().getVisibleRowIndex(item) + 1);
		}
		return text;
	}

	/** Background of the row header; null paints the default. */
	protected Color getHeaderBackground(GridItem item) {
		return item.getHeaderBackground();
	}
}
