// Stand-in for Nebula's renderer base (the part of AbstractRenderer the callers use), written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * A renderer paints one part of a {@link Grid} (a cell, a header, the corner, a footer) into the
 * bounds the grid gives it before each paint.
 */
public abstract class GridRenderer {
	private Rectangle bounds = new Rectangle(0, 0, 0, 0);
	private Display display;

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
}
