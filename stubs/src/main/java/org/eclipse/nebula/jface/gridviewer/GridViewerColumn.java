// Stand-in for Nebula's GridViewerColumn, written here from the callers.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;

public class GridViewerColumn extends ViewerColumn {
	private final GridColumn column;

	public GridViewerColumn(GridTreeViewer viewer, int style) {
		this(viewer, new GridColumn(viewer.getGrid(), style));
	}

	public GridViewerColumn(GridTreeViewer viewer, GridColumn column) {
		super(viewer, column);
		this.column = column;
	}

	public GridColumn getColumn() {
		return column;
	}
}
