/*
 * Cell renderer that paints the default cell and then draws a horizontal line across the middle of
 * rows that a subclass selects by overriding isDrawTextLine.
 */
package com.drametia.basic.ui.grid.cellrender;

import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 可定制的单元格绘制器：在默认绘制之上，对 {@link #isDrawTextLine(GridItem)} 为真的行
 * 在单元格中间画一条横线（如标记删除、作废的行），颜色由 {@link #getTextLineColor()} 给出。
 */
public class CustomizeCellRenderer extends DefaultCellRenderer {

	@Override
	public void paint(GC gc, Object value) {
		super.paint(gc, value);
		if (!(value instanceof GridItem) || !isDrawTextLine((GridItem) value)) {
			return;
		}
		Rectangle b = getBounds();
		// Cells 4 pixels wide or less get no line.
		if (b == null || b.width <= 4) {
			return;
		}
		Color old = gc.getForeground();
		gc.setForeground(getTextLineColor());
		// Example: bounds x 10, y 20, width 80, height 21 give a line at y 30 from x 12 to x 87;
		// the old foreground is restored afterwards.
		int y = b.y + b.height / 2;
		gc.drawLine(b.x + 2, y, b.x + b.width - 3, y);
		gc.setForeground(old);
	}

	/**
	 * @return 该行是否画横线；默认不画
	 */
	protected boolean isDrawTextLine(GridItem item) {
		return false;
	}

	/**
	 * @return 横线颜色；默认红色
	 */
	protected Color getTextLineColor() {
		return getDisplay().getSystemColor(SWT.COLOR_RED);
	}
}
