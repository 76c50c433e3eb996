// Part of the stand-in for Nebula Grid (shared painting helpers of its renderers), written here from the callers.
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/** Text helpers shared by the grid's renderers. */
public final class GridPaint {

	private GridPaint() {
	}

	/** Lines of the text as painted in the given width (-1: no wrapping, only line breaks). */
	public static List<String> lines(GC gc, String text, int width) {
		List<String> lines = new ArrayList<>();
		if (text == null) {
			text = "";
		}
		for (String para : text.split("\r\n|\r|\n", -1)) {
			if (width <= 0 || gc.textExtent(para).x <= width) {
				lines.add(para);
				continue;
			}
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < para.length(); i++) {
				char c = para.charAt(i);
				line.append(c);
				if (line.length() > 1 && gc.textExtent(line.toString()).x > width) {
					line.setLength(line.length() - 1);
					lines.add(line.toString());
					line.setLength(0);
					line.append(c);
				}
			}
			lines.add(line.toString());
		}
		return lines;
	}

	/** Size of the text, wrapped at the width unless the width is -1. */
	public static Point textExtent(GC gc, String text, int width) {
		List<String> lines = lines(gc, text, width);
		int w = 0;
		for (String l : lines) {
			w = Math.max(w, gc.textExtent(l).x);
		}
		return new Point(w, lines.size() * gc.getFontMetrics().getHeight());
	}

	/**
	 * Draws the text in the area, aligned (SWT.LEFT, SWT.CENTER, SWT.RIGHT), wrapped or cut with
	 * "..." at the width, vertically centred when it fits.
	 */
	public static void drawText(GC gc, String text, Rectangle area, int alignment, boolean wrap, boolean transparent) {
		if (text == null || text.isEmpty() || area.width <= 0) {
			return;
		}
		int lineHeight = gc.getFontMetrics().getHeight();
		List<String> lines = wrap ? lines(gc, text, area.width) : lines(gc, text, -1);
		int total = lines.size() * lineHeight;
		int y = area.y + (total < area.height ? (area.height - total) / 2 : 0);
		Rectangle oldClip = gc.getClipping();
		gc.setClipping(area.intersection(oldClip));
		for (String line : lines) {
			if (y >= area.y + area.height) {
				break;
			}
			if (!wrap) {
				line = shorten(gc, line, area.width);
			}
			int w = gc.textExtent(line).x;
			int x = area.x;
			if ((alignment & SWT.CENTER) != 0) {
				x = area.x + (area.width - w) / 2;
			} else if ((alignment & SWT.RIGHT) != 0) {
				x = area.x + area.width - w;
			}
			gc.drawString(line, x, y, transparent);
			y += lineHeight;
		}
		gc.setClipping(oldClip);
	}

	/** The text cut with "..." so that it fits the width. */
	public static String shorten(GC gc, String text, int width) {
		if (gc.textExtent(text).x <= width) {
			return text;
		}
		String dots = "...";
		for (int n = text.length() - 1; n > 0; n--) {
			String s = text.substring(0, n) + dots;
			if (gc.textExtent(s).x <= width) {
				return s;
			}
		}
		return "";
	}

	/** Draws a 13x13 check box at x, y. */
	public static void drawCheckBox(GC gc, int x, int y, boolean checked, boolean grayed, boolean enabled) {
		int s = 12;
		gc.setBackground(gc.getDevice().getSystemColor(enabled ? SWT.COLOR_LIST_BACKGROUND : SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(x, y, s, s);
		gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		gc.drawRectangle(x, y, s, s);
		if (grayed) {
			gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.fillRectangle(x + 3, y + 3, s - 5, s - 5);
		} else if (checked) {
			gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
			int oldWidth = gc.getLineWidth();
			gc.setLineWidth(2);
			gc.drawPolyline(new int[] { x + 3, y + 6, x + 5, y + 9, x + 10, y + 3 });
			gc.setLineWidth(oldWidth);
		}
	}

	/** Draws a tree toggle (a boxed plus or minus, 9x9) at x, y. */
	public static void drawToggle(GC gc, int x, int y, boolean expanded) {
		gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		gc.fillRectangle(x, y, 8, 8);
		gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawRectangle(x, y, 8, 8);
		gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		gc.drawLine(x + 2, y + 4, x + 6, y + 4);
		if (!expanded) {
			gc.drawLine(x + 4, y + 2, x + 4, y + 6);
		}
	}
}
