// Stand-in for Nebula's GridTreeViewer, written here from the callers.
package org.eclipse.nebula.jface.gridviewer;

import java.util.List;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

public class GridTreeViewer extends AbstractTreeViewer {
	private final Grid grid;

	public GridTreeViewer(Composite parent) {
		this(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
	}

	public GridTreeViewer(Composite parent, int style) {
		this(new Grid(parent, style));
	}

	public GridTreeViewer(Grid grid) {
		this.grid = grid;
		hookControl(grid);
	}

	public Grid getGrid() {
		return grid;
	}

	@Override
	public Control getControl() {
		return grid;
	}

	@Override
	protected void addTreeListener(Control control, TreeListener listener) {
	}

	@Override
	protected Item[] getChildren(Widget widget) {
		return new Item[0];
	}

	@Override
	protected boolean getExpanded(Item item) {
		return false;
	}

	@Override
	protected int getItemCount(Control control) {
		return 0;
	}

	@Override
	protected int getItemCount(Item item) {
		return 0;
	}

	@Override
	protected Item[] getItems(Item item) {
		return new Item[0];
	}

	@Override
	protected Item getParentItem(Item item) {
		return null;
	}

	@Override
	protected Item[] getSelection(Control control) {
		return new Item[0];
	}

	@Override
	protected Item newItem(Widget parent, int style, int index) {
		return null;
	}

	@Override
	protected void removeAll(Control control) {
	}

	@Override
	protected void setExpanded(Item item, boolean expand) {
	}

	@Override
	protected void setSelection(List<Item> items) {
	}

	@Override
	protected void showItem(Item item) {
	}

	@Override
	protected Item getItemAt(Point point) {
		return null;
	}

	@Override
	protected ColumnViewerEditor createViewerEditor() {
		return null;
	}

	@Override
	protected int doGetColumnCount() {
		return 0;
	}

	@Override
	protected ViewerRow getViewerRowFromItem(Widget item) {
		return null;
	}
}
