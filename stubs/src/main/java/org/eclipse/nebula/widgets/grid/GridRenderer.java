// Stand-in for Nebula's renderer base (the part of its AbstractRenderer the callers use), written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * A renderer paints one part of a {@link Grid} (a cell, a header, the corner, a footer) into the
 * bounds, and with the state, the grid gives it before each paint.
 */
public abstract class GridRenderer {
	private Rectangle bounds = new Rectangle(0, 0, 0, 0);
	private Display display;
	private boolean selected;
	private boolean focus;
	private boolean hover;

	public abstract void paint(GC gc, Object value);

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	public Display getDisplay() {
		return display != null ? display : Display.getCurrent();
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isFocus() {
		return focus;
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
	}

	public boolean isHover() {
		return hover;
	}

	public void setHover(boolean hover) {
		this.hover = hover;
	}
}
