// Stand-in for Nebula's grid customisation IGridColumnSortEvent, written here from the callers.
package org.eclipse.nebula.widgets.grid.intf;

/** Told when a click on a column header changes its sort: SWT.UP, SWT.DOWN or SWT.NONE. */
public interface IGridColumnSortEvent {
	void sort(int style);
}
