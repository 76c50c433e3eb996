/*
 * Grid cell renderer that paints a ColorTag row as a colored swatch, optionally followed by the
 * cell text. Rows without a ColorTag fall back to the default renderer, and so does every row when
 * showCheck is set; the check list then colors the row background itself.
 */
package com.drametia.basic.ui.colortag;

import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

import com.drametia.basic.ui.util.ColorUtils;

/**
 * 颜色标记的单元格：行数据为 {@link ColorTag} 时画出颜色块（默认标记画斜线表示无颜色），可在色块右侧显示文字。
 */
public class ColorTagCellRender extends DefaultCellRenderer {

	/** 色块与文字的间距 */
	private static final int GAP = 4;

	/** 是否显示文字 */
	private final boolean showText;

	/** 是否显示复选框 */
	private final boolean showCheck;

	/**
	 * @param showText  是否在色块右侧显示单元格文字
	 * @param showCheck 是否显示复选框（按默认方式绘制，行背景为标记颜色）
	 */
	public ColorTagCellRender(boolean showText, boolean showCheck) {
		this.showText = showText;
		this.showCheck = showCheck;
	}

	@Override
	public void paint(GC gc, Object value) {
		GridItem item = (GridItem) value;
		// In check mode the default renderer has to draw the check box, so no swatch is painted.
		if (showCheck || !(item.getData() instanceof ColorTag)) {
			super.paint(gc, value);
			return;
		}
		ColorTag tag = (ColorTag) item.getData();
		Rectangle b = getBounds();
		// The original colors are restored at the end, so later painting with this GC starts from
		// the same state.
		Color oldBg = gc.getBackground();
		Color oldFg = gc.getForeground();
		gc.setBackground(isSelected() ? getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION)
				: getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		gc.fillRectangle(b);

		// Example: a 26-pixel row gives an 18-pixel-high swatch; with text it is 36 wide, and
		// without text it fills the width minus both gaps.
		int size = b.height - 2 * GAP;
		int swatchWidth = showText ? size * 2 : b.width - 2 * GAP;
		// Math.max keeps the size non-negative when the cell is smaller than the gaps.
		Rectangle swatch = new Rectangle(b.x + GAP, b.y + GAP, Math.max(0, swatchWidth), Math.max(0, size));
		RGB rgb = ColorUtils.toRGB(tag.getRGB());
		if (rgb != null) {
			Color color = new Color(rgb);
			gc.setBackground(color);
			gc.fillRectangle(swatch);
		} else {
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(swatch);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			gc.drawLine(swatch.x, swatch.y + swatch.height, swatch.x + swatch.width, swatch.y);
		}
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawRectangle(swatch);

		if (showText) {
			// When there is no column, the text comes from column 0.
			int col = getColumn() == null ? 0 : item.getParent().indexOf(getColumn());
			String text = item.getText(col);
			if (text != null) {
				gc.setForeground(getDisplay().getSystemColor(isSelected() ? SWT.COLOR_LIST_SELECTION_TEXT
						: SWT.COLOR_LIST_FOREGROUND));
				// Centres the text vertically: a 26-pixel row with a 16-pixel font height puts the
				// top at b.y + 5.
				int textY = b.y + (b.height - gc.getFontMetrics().getHeight()) / 2;
				gc.drawText(text, swatch.x + swatch.width + GAP, textY, true);
			}
		}
		gc.setBackground(oldBg);
		gc.setForeground(oldFg);
	}
}
