/*
 * Paints the grid's top-left corner cell: after the default rendering it draws a fixed
 * one-character caption in black, centred in the cell. One TextLayout is created lazily on the
 * first paint from the GC's device and font, reused afterwards, and disposed with the grid.
 */
package com.drametia.atom.shell.speclisting.listingGrid;

import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.internal.DefaultTopLeftRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.TextLayout;

public class ListingGridCornerCellRender extends DefaultTopLeftRenderer {

	int	leftMargin		= 2;
	int	rightMargin		= 2;
	int	topMargin		= 3;
	int bottomMargin	= 3;
	
	private Grid grid;
	
	public ListingGridCornerCellRender(Grid grid){		
		this.grid = grid;
	}
	
	public void paint(GC gc, Object value) {
		super.paint(gc, value);

		// 绘制左上角标题文本
		int x = leftMargin;
		int width = getBounds().width - x;
		width -= rightMargin;
		int y = getBounds().y;

		Color foreground = getHeaderForeground();
		if (foreground == null) {
			foreground = getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
		}
		gc.setForeground(foreground);
		
		getTextLayout(gc, grid);
		// A width below 1 is raised to 1, since a narrow cell can go negative: width 3 minus both
		// 2-pixel margins leaves -1.
		textLayout.setWidth(width < 1 ? 1 : width);
		
		// 重新设置值
		textLayout.setText(TOP_LEFT_CAPTION);
		int len = gc.stringExtent(TOP_LEFT_CAPTION).x;
		if (len < width) {
			// The offset replaces leftMargin: for width 40 and text 12 wide, x becomes 14, added
			// to getBounds().x; wider text keeps x at 2.
			x = (width - len) / 2;
		}
		int textHeight = textLayout.getBounds().height;
		if (textHeight < getBounds().height) {
			y = y + (getBounds().height - textHeight) / 2;
		}
		textLayout.draw(gc, getBounds().x + x, y);
	}
	
	private Color getHeaderForeground() {
		return ResourceManager.getColor(0, 0, 0);		
	}

	private TextLayout textLayout;
	
	private static final String TOP_LEFT_CAPTION = "选";

	private void getTextLayout(GC gc, Grid grid) {
		// The font is captured once, so later GC font changes do not reach the layout.
		if (textLayout == null) {
			textLayout = new TextLayout(gc.getDevice());
			textLayout.setFont(gc.getFont());
			grid.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					textLayout.dispose();
				}
			});
		}
	}

}
