// Stand-in for Nebula's GridColumn, written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.Item;

public class GridColumn extends Item {

	public GridColumn(Grid parent, int style) {
		super(parent, style);
	}

	public GridColumn(GridColumnGroup group, int style) {
		super(group.getParent(), style);
	}
}
