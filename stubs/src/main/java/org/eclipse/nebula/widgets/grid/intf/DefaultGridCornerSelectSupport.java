// Stand-in for Nebula's grid customisation DefaultGridCornerSelectSupport, written here from the callers.
package org.eclipse.nebula.widgets.grid.intf;

/**
 * Controls the select-all click on the grid's top-left corner in row multi-selection mode.
 */
public class DefaultGridCornerSelectSupport {

	/** Whether a click on the corner selects (or deselects) all rows. */
	public boolean canSelect() {
		return false;
	}

	/** Asked before all rows are selected (true) or deselected (false); false cancels. */
	public boolean beforeSelect(boolean isSelectAll) {
		return true;
	}
}
