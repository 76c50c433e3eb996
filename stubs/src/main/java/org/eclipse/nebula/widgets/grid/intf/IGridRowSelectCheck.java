// Stand-in for Nebula's grid customisation IGridRowSelectCheck, written here from the callers.
package org.eclipse.nebula.widgets.grid.intf;

import org.eclipse.nebula.widgets.grid.GridItem;

/** Decides whether a row may be selected in row multi-selection mode. */
public interface IGridRowSelectCheck {
	boolean canRowSelect(GridItem gridItem);
}
