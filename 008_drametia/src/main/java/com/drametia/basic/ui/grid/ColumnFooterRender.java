/*
 * Paints one grid column's footer cell: a widget-coloured background, a shadow line along the top
 * and right edges, then the provider's text positioned by its alignment and clipped inside that
 * border. Text and alignment are fetched from the provider on every paint, so a changed total
 * shows on the next redraw. A null provider gives empty, left-aligned text.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;

import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridFooterRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 列脚（合计行）绘制器：文字和对齐方式由 {@link IColumnFooterProvider} 给出，每次绘制时重新取，
 * 所以合计随数据变化。可指定文字颜色（SWT 系统颜色），并可在绘制后恢复画笔原来的颜色。
 */
public class ColumnFooterRender extends GridFooterRenderer {

	private final IColumnFooterProvider provider;

	/** 文字颜色（SWT.COLOR_*），-1 为默认颜色 */
	private int foreColor = -1;

	/** 绘制后是否恢复画笔原来的前景色 */
	private boolean resetForecolor;

	public ColumnFooterRender(IColumnFooterProvider provider) {
		this.provider = provider;
	}

	/**
	 * @param foreColor 文字颜色，SWT 系统颜色常量（如 SWT.COLOR_RED）
	 */
	public void setForeColor(int foreColor) {
		this.foreColor = foreColor;
	}

	/**
	 * @param resetForecolor 绘制后是否恢复画笔原来的前景色
	 */
	public void setResetForecolor(boolean resetForecolor) {
		this.resetForecolor = resetForecolor;
	}

	@Override
	protected String getFooterText(GridColumn column) {
		String text = provider == null ? null : provider.getColumnFooterText();
		return text == null ? "" : text;
	}

	@Override
	protected int getFooterAlignment(GridColumn column) {
		return provider == null ? SWT.LEFT : provider.getFooterAlignment();
	}

	@Override
	public void paint(GC gc, Object value) {
		GridColumn column = (GridColumn) value;
		Color oldForeground = gc.getForeground();
		Rectangle b = getBounds();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(b);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		// The lines sit on the cell's own top row and last column of pixels, separating the footer
		// from the rows above and from the next footer cell.
		gc.drawLine(b.x, b.y, b.x + b.width - 1, b.y);
		gc.drawLine(b.x + b.width - 1, b.y, b.x + b.width - 1, b.y + b.height - 1);
		gc.setForeground(getDisplay().getSystemColor(foreColor >= 0 ? foreColor : SWT.COLOR_WIDGET_FOREGROUND));
		String text = getFooterText(column);
		Point size = gc.textExtent(text);
		int x = b.x + 3;
		int alignment = getFooterAlignment(column);
		// Example with bounds x=10, width=100 and text 30 wide: left alignment gives x=13, right
		// gives 10+100-4-30=76, and centre gives 10+(100-30)/2=45.
		if (alignment == SWT.RIGHT) {
			x = b.x + b.width - 4 - size.x;
		} else if (alignment == SWT.CENTER) {
			x = b.x + (b.width - size.x) / 2;
		}
		// Math.max keeps the text at least 1px below the top line when the text is taller than the
		// cell.
		int y = b.y + Math.max(1, (b.height - size.y) / 2);
		Rectangle oldClip = gc.getClipping();
		// Clipping to the area inside the one-pixel border keeps long text from drawing over the
		// separator lines. Math.max prevents negative sizes on very small cells, and the old clip
		// is restored afterwards for the grid's next drawing.
		gc.setClipping(b.x + 1, b.y + 1, Math.max(0, b.width - 2), Math.max(0, b.height - 2));
		gc.drawString(text, Math.max(x, b.x + 1), y, true);
		gc.setClipping(oldClip);
		if (resetForecolor) {
			gc.setForeground(oldForeground);
		}
	}
}
