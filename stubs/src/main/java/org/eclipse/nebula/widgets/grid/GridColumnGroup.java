// Stand-in for Nebula's GridColumnGroup, written here from the callers.
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Item;

/** A header above several columns of a {@link Grid}. */
public class GridColumnGroup extends Item {
	private final Grid parent;
	private final List<GridColumn> columns = new ArrayList<>();

	public GridColumnGroup(Grid parent, int style) {
		super(parent, style);
		this.parent = parent;
		parent.createColumnGroup(this);
	}

	public Grid getParent() {
		checkWidget();
		return parent;
	}

	public GridColumn[] getColumns() {
		checkWidget();
		return columns.toArray(new GridColumn[0]);
	}

	@Override
	public void setText(String string) {
		super.setText(string);
		parent.columnsChanged();
	}

	void addColumn(GridColumn column) {
		if (!columns.contains(column)) {
			columns.add(column);
		}
	}

	void removeColumn(GridColumn column) {
		columns.remove(column);
	}

	/** Disposes the group; its columns stay, under no group. */
	@Override
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		for (GridColumn c : new ArrayList<>(columns)) {
			if (!c.isDisposed()) {
				c.setGroup(null);
			}
		}
		parent.disposeColumnGroup(this);
		super.dispose();
	}
}
