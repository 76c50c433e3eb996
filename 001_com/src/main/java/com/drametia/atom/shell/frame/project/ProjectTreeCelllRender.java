/*
 * Paints project-tree name cells as usual, then frames the cell in dark yellow when the keyword
 * occurs in this column's text for that row. The match ignores case. setKeyword only stores the
 * value, so a changed keyword shows only after the grid repaints.
 */
package com.drametia.atom.shell.frame.project;

import com.drametia.basic.ui.grid.cellrender.CustomizeCellRenderer;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 工程树名称列的绘制器：设置了查找关键字时，名称含有关键字（不分大小写）的格加框标出。
 */
public class ProjectTreeCelllRender extends CustomizeCellRenderer {

	private String keyword;

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public void paint(GC gc, Object value) {
		// The default content is drawn first so that the frame sits on top of it.
		super.paint(gc, value);
		if (!(value instanceof GridItem) || !isMatch((GridItem) value)) {
			return;
		}
		Rectangle b = getBounds();
		// A cell two pixels or less wide or high has no room for the inset frame.
		if (b == null || b.width <= 2 || b.height <= 2) {
			return;
		}
		Color old = gc.getForeground();
		int oldWidth = gc.getLineWidth();
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW));
		gc.setLineWidth(2);
		// The frame is inset by one pixel and shrunk by three, so the 2-pixel line stays inside
		// the cell; a 100x20 cell at (0,0) gets a 97x17 rectangle at (1,1).
		gc.drawRectangle(b.x + 1, b.y + 1, b.width - 3, b.height - 3);
		// The GC's line width and colour are put back because the same GC paints the other cells.
		gc.setLineWidth(oldWidth);
		gc.setForeground(old);
	}

	/**
	 * 该行本列的文字是否含有关键字；关键字为空时都不算
	 */
	protected boolean isMatch(GridItem item) {
		if (keyword == null || keyword.trim().isEmpty() || getColumn() == null) {
			return false;
		}
		// Finds this column's index in the item's grid to read the cell text; a column that is not
		// found gives no match.
		int index = item.getParent().indexOf(getColumn());
		String text = index < 0 ? null : item.getText(index);
		return text != null && text.toLowerCase().contains(keyword.trim().toLowerCase());
	}
}
