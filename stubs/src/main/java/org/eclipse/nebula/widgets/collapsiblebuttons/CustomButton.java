// Stand-in for CollapsibleButtons' CustomButton, written here from the callers.
package org.eclipse.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/** A large flat button of a {@link CollapsibleButtons}: an image and a text, shaded when selected or under the mouse. */
public class CustomButton extends Canvas {
	private final CollapsibleButtons parent;
	private final String text;
	private final Image image;
	private boolean selected;
	private boolean hover;

	CustomButton(CollapsibleButtons parent, int style, String text, Image image) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		this.parent = parent;
		this.text = text == null ? "" : text;
		this.image = image;
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.MouseEnter, e -> {
			hover = true;
			redraw();
		});
		addListener(SWT.MouseExit, e -> {
			hover = false;
			redraw();
		});
		addListener(SWT.MouseUp, e -> {
			if (e.button == 1 && getClientArea().contains(e.x, e.y)) {
				parent.buttonClicked(this, new MouseEvent(e));
			}
		});
	}

	private void paint(GC gc) {
		Rectangle r = getClientArea();
		int bg = selected ? SWT.COLOR_LIST_SELECTION : hover ? SWT.COLOR_WIDGET_LIGHT_SHADOW : SWT.COLOR_WIDGET_BACKGROUND;
		gc.setBackground(getDisplay().getSystemColor(bg));
		gc.fillRectangle(r);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawRectangle(r.x, r.y, r.width - 1, r.height - 1);
		int x = 8;
		if (image != null) {
			Rectangle ib = image.getBounds();
			gc.drawImage(image, x, (r.height - ib.height) / 2);
			x += ib.width + 6;
		}
		gc.setForeground(getDisplay().getSystemColor(selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_WIDGET_FOREGROUND));
		Point size = gc.textExtent(text);
		gc.drawText(text, x, (r.height - size.y) / 2, true);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		Point size = gc.textExtent(text);
		gc.dispose();
		int w = size.x + 16 + (image == null ? 0 : image.getBounds().width + 6);
		int h = Math.max(size.y, image == null ? 0 : image.getBounds().height) + 12;
		return new Point(wHint == SWT.DEFAULT ? w : wHint, hHint == SWT.DEFAULT ? h : hHint);
	}

	public String getText() {
		checkWidget();
		return text;
	}

	void setSelected(boolean selected) {
		if (this.selected != selected) {
			this.selected = selected;
			redraw();
		}
	}
}
