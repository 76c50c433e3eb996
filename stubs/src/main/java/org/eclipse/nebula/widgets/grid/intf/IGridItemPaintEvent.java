// Stand-in for Nebula's grid customisation IGridItemPaintEvent, written here from the callers.
package org.eclipse.nebula.widgets.grid.intf;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/** Hooks into painting a row: null from a getter keeps the grid's own choice. */
public interface IGridItemPaintEvent {
	void beforePaintItem(GridItem gItem);

	Color getSelectForeground(GridItem gItem);

	Color getSelectBackground(GridItem gItem);

	Font getSelectFont(GridItem gItem, Font oldFont);
}
