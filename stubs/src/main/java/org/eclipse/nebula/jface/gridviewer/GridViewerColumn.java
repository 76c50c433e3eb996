// Stand-in for Nebula's GridViewerColumn, written here from the callers.
package org.eclipse.nebula.jface.gridviewer;

import java.lang.reflect.Method;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;

/** The JFace column over a {@link GridColumn}: its label provider and editing support. */
public class GridViewerColumn extends ViewerColumn {
	private final GridColumn column;

	public GridViewerColumn(GridTreeViewer viewer, GridColumn column) {
		super(viewer, column);
		this.column = column;
	}

	public GridColumn getColumn() {
		return column;
	}

	/** The label provider the column's cells are filled by. */
	public CellLabelProvider getLabelProvider() {
		return (CellLabelProvider) callHidden("getLabelProvider");
	}

	/** The editing support of the column, or null. */
	public EditingSupport getEditingSupportex() {
		return (EditingSupport) callHidden("getEditingSupport");
	}

	/** ViewerColumn keeps these getters package-private; they are read the same way here. */
	private Object callHidden(String name) {
		try {
			Method m = ViewerColumn.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
