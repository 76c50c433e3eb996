// Stand-in for Nebula's grid customisation DefaultGridItemPaintEvent, written here from the callers.
package org.eclipse.nebula.widgets.grid.intf;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/** Changes nothing in the painting of a row. */
public class DefaultGridItemPaintEvent implements IGridItemPaintEvent {

	public void beforePaintItem(GridItem gItem) {
	}

	public Color getSelectForeground(GridItem gItem) {
		return null;
	}

	public Color getSelectBackground(GridItem gItem) {
		return null;
	}

	public Font getSelectFont(GridItem gItem, Font oldFont) {
		return null;
	}
}
