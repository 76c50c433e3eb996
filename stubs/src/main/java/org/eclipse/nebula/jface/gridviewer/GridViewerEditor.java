// Stand-in for Nebula's GridViewerEditor (places JFace cell editors over grid cells), written here from the callers.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Puts the control of the active cell editor over its cell and keeps it there while the grid
 * scrolls or resizes; the focus cell is the grid's focus item and column.
 */
public class GridViewerEditor extends ColumnViewerEditor {
	private final Grid grid;
	private Control editor;
	private GridItem editorItem;
	private int editorColumn;
	private CellEditor.LayoutData layoutData = new CellEditor.LayoutData();

	public GridViewerEditor(ColumnViewer viewer, ColumnViewerEditorActivationStrategy strategy, int feature) {
		super(viewer, strategy, feature);
		this.grid = (Grid) viewer.getControl();
		// Nebula's editor hands the control to a GridEditor to keep it over its cell; this stub
		// places it itself instead, recomputing the bounds in layoutEditor on every resize, paint
		// and scroll-bar selection of the grid.
		Listener relayout = e -> layoutEditor();
		grid.addListener(SWT.Resize, relayout);
		grid.addListener(SWT.Paint, relayout);
		ScrollBar v = grid.getVerticalBar();
		if (v != null) {
			v.addListener(SWT.Selection, relayout);
		}
		ScrollBar h = grid.getHorizontalBar();
		if (h != null) {
			h.addListener(SWT.Selection, relayout);
		}
	}

	@Override
	protected void setEditor(Control w, Item item, int columnNumber) {
		editor = w;
		editorItem = (GridItem) item;
		editorColumn = columnNumber;
		if (w != null && editorItem != null) {
			grid.setFocusItem(editorItem);
			if (columnNumber >= 0 && columnNumber < grid.getColumnCount()) {
				grid.setFocusColumn(grid.getColumn(columnNumber));
				grid.showColumn(grid.getColumn(columnNumber));
			}
			grid.showItem(editorItem);
		}
		layoutEditor();
		if (w != null && !w.isDisposed()) {
			w.moveAbove(null);
			w.setVisible(true);
		}
	}

	@Override
	protected void setLayoutData(CellEditor.LayoutData layoutData) {
		this.layoutData = layoutData != null ? layoutData : new CellEditor.LayoutData();
	}

	private void layoutEditor() {
		if (editor == null || editor.isDisposed() || editorItem == null || editorItem.isDisposed()) {
			return;
		}
		Rectangle cell = editorItem.getBounds(editorColumn);
		Rectangle bounds = new Rectangle(cell.x, cell.y, cell.width, cell.height);
		if (!layoutData.grabHorizontal) {
			Point size = editor.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			int w = Math.max(layoutData.minimumWidth, Math.min(cell.width, size.x));
			if (layoutData.horizontalAlignment == SWT.RIGHT) {
				bounds.x += cell.width - w;
			} else if (layoutData.horizontalAlignment == SWT.CENTER) {
				bounds.x += (cell.width - w) / 2;
			}
			bounds.width = w;
		}
		if (layoutData.minimumHeight > 0 && layoutData.verticalAlignment != SWT.FILL) {
			bounds.height = Math.max(layoutData.minimumHeight, Math.min(cell.height, bounds.height));
		}
		if (!bounds.equals(editor.getBounds())) {
			editor.setBounds(bounds);
		}
	}

	@Override
	protected void updateFocusCell(ViewerCell focusCell, ColumnViewerEditorActivationEvent event) {
		if (focusCell == null) {
			return;
		}
		GridItem item = (GridItem) focusCell.getItem();
		if (item.isDisposed()) {
			return;
		}
		grid.setFocusItem(item);
		int index = focusCell.getColumnIndex();
		if (index >= 0 && index < grid.getColumnCount()) {
			grid.setFocusColumn(grid.getColumn(index));
		}
	}

	/** The grid's focus cell (focus item and column), or null. */
	@Override
	public ViewerCell getFocusCell() {
		GridItem item = grid.getFocusItem();
		if (item == null || item.isDisposed()) {
			return null;
		}
		GridColumn column = grid.getFocusColumn();
		int index = column == null || column.isDisposed() ? 0 : grid.indexOf(column);
		ViewerRow row = new GridViewerRow(item);
		return row.getCell(index);
	}
}
