// Stand-in for Nebula's GridTreeViewer (with the customisations this program uses), written here from the callers.
package org.eclipse.nebula.jface.gridviewer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

/**
 * A JFace tree viewer over a {@link Grid}: content and label providers (per column through
 * {@link GridViewerColumn}s), selection, expansion, and cell editing through the columns'
 * EditingSupport (a click into an editable cell starts its editor).
 * <p>
 * In lazy-show mode, rows get their labels only when they are first painted or read.
 */
public class GridTreeViewer extends AbstractTreeViewer {
	private final Grid grid;
	private final List<CellEditor> cellEditors = new ArrayList<>();
	private boolean lazyShow;
	/** rows whose labels wait for being shown (lazy-show mode) */
	private final Set<GridItem> unfilled = new HashSet<>();
	private boolean fillNow;

	public GridTreeViewer(Composite parent) {
		this(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
	}

	public GridTreeViewer(Composite parent, int style) {
		this(new Grid(parent, style));
	}

	public GridTreeViewer(Grid grid) {
		this.grid = grid;
		hookControl(grid);
		grid.addListener(SWT.Dispose, e -> {
			for (CellEditor editor : cellEditors) {
				editor.dispose();
			}
			cellEditors.clear();
			unfilled.clear();
		});
	}

	public Grid getGrid() {
		return grid;
	}

	@Override
	public Control getControl() {
		return grid;
	}

	/** Registers a cell editor made for this grid, so that it is disposed with the grid. */
	public void addNewCellEditor(CellEditor cellEditor) {
		if (cellEditor != null && !cellEditors.contains(cellEditor)) {
			cellEditors.add(cellEditor);
		}
	}

	/** In lazy-show mode rows get their labels when they are first painted or read. */
	public void setLazyShow(boolean lazyShow) {
		this.lazyShow = lazyShow;
		if (lazyShow) {
			grid.setLazyFiller(item -> {
				if (unfilled.contains(item)) {
					fillItems(new GridItem[] { item });
				}
			});
		} else {
			grid.setLazyFiller(null);
			fillItems(unfilled.toArray(new GridItem[0]));
		}
	}

	/** Gives the rows whose labels were put off (lazy-show mode) their labels. */
	public void fillItems(GridItem[] items) {
		if (unfilled.isEmpty()) {
			return;
		}
		boolean old = fillNow;
		fillNow = true;
		try {
			for (GridItem item : items) {
				if (item != null && !item.isDisposed() && unfilled.remove(item) && item.getData() != null) {
					doUpdateItem(item, item.getData());
				}
			}
		} finally {
			fillNow = old;
		}
	}

	/** Whether labels are filled at once however the rows lie (lazy-show mode off, or forced). */
	protected boolean isFillNow() {
		return fillNow || !lazyShow;
	}

	/** In lazy-show mode the labels wait until the row is painted or read. */
	@Override
	protected void doUpdateItem(Item item, Object element) {
		GridItem gridItem = (GridItem) item;
		if (!isFillNow() && !gridItem.isDisposed()) {
			unfilled.add(gridItem);
			grid.redraw();
			return;
		}
		unfilled.remove(gridItem);
		super.doUpdateItem(item, element);
	}

	@Override
	protected void disassociate(Item item) {
		unfilled.remove(item);
		super.disassociate(item);
	}

	@Override
	protected void triggerEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
		if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION && grid.isMouseDownHandled()) {
			return;
		}
		super.triggerEditorActivationEvent(event);
	}

	@Override
	protected void addTreeListener(Control control, TreeListener listener) {
		((Grid) control).addTreeListener(listener);
	}

	@Override
	protected Item[] getChildren(Widget widget) {
		if (widget instanceof GridItem) {
			return ((GridItem) widget).getItems();
		}
		if (widget instanceof Grid) {
			return ((Grid) widget).getRootItems();
		}
		return null;
	}

	@Override
	protected boolean getExpanded(Item item) {
		return ((GridItem) item).isExpanded();
	}

	@Override
	protected int getItemCount(Control control) {
		return ((Grid) control).getRootItemCount();
	}

	@Override
	protected int getItemCount(Item item) {
		return ((GridItem) item).getItemCount();
	}

	@Override
	protected Item[] getItems(Item item) {
		return ((GridItem) item).getItems();
	}

	@Override
	protected Item getParentItem(Item item) {
		return ((GridItem) item).getParentItem();
	}

	@Override
	protected Item[] getSelection(Control control) {
		return ((Grid) control).getSelection();
	}

	@Override
	protected Item newItem(Widget parent, int style, int index) {
		if (parent instanceof GridItem) {
			return new GridItem((GridItem) parent, style, index);
		}
		return new GridItem((Grid) parent, style, index);
	}

	@Override
	protected void removeAll(Control control) {
		unfilled.clear();
		((Grid) control).removeAll();
	}

	@Override
	protected void setExpanded(Item item, boolean expand) {
		((GridItem) item).setExpanded(expand);
	}

	@Override
	protected void setSelection(List<Item> items) {
		GridItem[] selection = new GridItem[items.size()];
		for (int i = 0; i < selection.length; i++) {
			selection[i] = (GridItem) items.get(i);
		}
		grid.setSelection(selection);
	}

	@Override
	protected void showItem(Item item) {
		grid.showItem((GridItem) item);
	}

	@Override
	protected Item getItemAt(Point point) {
		return grid.getItem(point);
	}

	@Override
	protected ColumnViewerEditor createViewerEditor() {
		return new GridViewerEditor(this, new ColumnViewerEditorActivationStrategy(this), ColumnViewerEditor.DEFAULT);
	}

	@Override
	protected int doGetColumnCount() {
		return grid.getColumnCount();
	}

	@Override
	protected Widget getColumnViewerOwner(int columnIndex) {
		if (columnIndex < 0 || (columnIndex > 0 && columnIndex >= grid.getColumnCount())) {
			return null;
		}
		if (grid.getColumnCount() == 0) {
			return grid;
		}
		return grid.getColumn(columnIndex);
	}

	@Override
	protected ViewerRow getViewerRowFromItem(Widget item) {
		return item instanceof GridItem ? new GridViewerRow((GridItem) item) : null;
	}
}
