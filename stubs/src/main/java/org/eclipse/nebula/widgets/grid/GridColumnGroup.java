// Stand-in for Nebula's GridColumnGroup, written here from the callers.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.Item;

public class GridColumnGroup extends Item {
	private final Grid parent;

	public GridColumnGroup(Grid parent, int style) {
		super(parent, style);
		this.parent = parent;
	}

	public Grid getParent() {
		return parent;
	}
}
