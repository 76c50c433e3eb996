// Stand-in for Nebula's GridItem, written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.Item;

public class GridItem extends Item {

	public GridItem(Grid parent, int style) {
		super(parent, style);
	}

	public GridItem(GridItem parent, int style) {
		super(parent, style);
	}

	public String getHeaderText() {
		return null;
	}

	public boolean isRowSelected() {
		return false;
	}

	public void setRowSelected(boolean rowSelected) {
	}
}
