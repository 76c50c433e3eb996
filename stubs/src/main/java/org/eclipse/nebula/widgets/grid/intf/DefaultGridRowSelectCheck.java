// Stand-in for Nebula's grid customisation DefaultGridRowSelectCheck, written here from the callers.
package org.eclipse.nebula.widgets.grid.intf;

import org.eclipse.nebula.widgets.grid.GridItem;

/** Every live row may be selected. */
public class DefaultGridRowSelectCheck implements IGridRowSelectCheck {

	public boolean canRowSelect(GridItem gridItem) {
		return gridItem != null && !gridItem.isDisposed();
	}
}
