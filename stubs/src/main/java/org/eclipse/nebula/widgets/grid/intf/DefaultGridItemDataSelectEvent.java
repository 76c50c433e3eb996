// Stand-in for Nebula's grid customisation DefaultGridItemDataSelectEvent, written here from the callers.
package org.eclipse.nebula.widgets.grid.intf;

import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * Keeps the row selection of row multi-selection mode. The default keeps it on the grid item; a
 * subclass may keep it on the row's data instead.
 */
public class DefaultGridItemDataSelectEvent {

	public void selectRow(GridItem item, boolean select) {
		if (item != null && !item.isDisposed()) {
			item.setRowSelected(select);
		}
	}

	public boolean isRowSelect(GridItem item) {
		return item != null && !item.isDisposed() && item.isRowSelected();
	}
}
