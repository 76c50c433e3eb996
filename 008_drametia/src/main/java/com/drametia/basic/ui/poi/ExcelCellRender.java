/*
 * Paints a grid cell the default way, then draws light grey lines along its right and bottom
 * edges, so that adjacent cells together form a spreadsheet-like grid. GRID_LINE is one colour
 * shared by every instance, and the previous foreground colour is restored after drawing so that
 * later painting is unaffected.
 */
package com.drametia.basic.ui.poi;

import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 仿 Excel 的单元格绘制：按默认方式绘制内容后，在单元格右边与下边画浅灰的网格线。
 */
public class ExcelCellRender extends DefaultCellRenderer {

	/** 网格线颜色 */
	private static final Color GRID_LINE = new Color(208, 215, 229);

	@Override
	public void paint(GC gc, Object value) {
		super.paint(gc, value);
		Rectangle bounds = getBounds();
		if (bounds == null) {
			return;
		}
		Color old = gc.getForeground();
		gc.setForeground(GRID_LINE);
		// The -1 keeps the lines on the cell's last pixel column and row; with x 10 and width 50
		// the right line is drawn at x 59, inside the bounds.
		int right = bounds.x + bounds.width - 1;
		int bottom = bounds.y + bounds.height - 1;
		gc.drawLine(right, bounds.y, right, bottom);
		gc.drawLine(bounds.x, bottom, right, bottom);
		gc.setForeground(old);
	}
}
