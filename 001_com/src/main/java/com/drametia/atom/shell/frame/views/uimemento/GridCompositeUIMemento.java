/*
 * Captures a grid tree viewer's selected row indices and focus cell when constructed, and
 * reapplies them on restore. Restore sets the selection first, then the focus column, then the
 * focus row, and stops at the first saved value that no longer fits the grid.
 */
package com.drametia.atom.shell.frame.views.uimemento;

import com.drametia.basic.ui.command.memento.IUIMemento;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;

/**
 * grid 树机构通用memento
 */
public class GridCompositeUIMemento implements IUIMemento {

    private GridTreeViewer gridTreeViewer;
    private int[] selections;
    private Point focusCellPoint;

    public GridCompositeUIMemento(GridTreeViewer gridTreeViewer){
        this.gridTreeViewer=gridTreeViewer;
        Grid grid=gridTreeViewer.getGrid();
        selections = grid.getSelectionIndices();
        focusCellPoint = grid.getFocusCell();
    }

    @Override
    public void restore() {
        Grid grid=gridTreeViewer.getGrid();
        // The item count is read before the selection changes, and it bounds the saved row index
        // checked below.
        int items = grid.getItemCount();

        grid.setSelection(selections);
        if(focusCellPoint==null){
            return;
        }

        int columnsIndex = focusCellPoint.x;
        if(columnsIndex<0||columnsIndex>=grid.getColumnCount()){
            return;
        }

        GridColumn column = grid.getColumn(columnsIndex);
        if (column == null||column.isDisposed()||!column.isVisible()) {
            return;
        }
        // The focus column is applied before the row check. With a saved cell of (2,5), three
        // columns and four rows, column 2 gains focus but row 5 is skipped.
        grid.setFocusColumn(column);

        int rowIndex = focusCellPoint.y;
        if(rowIndex<0||rowIndex>=items){
            return;
        }

        GridItem item=grid.getItem(rowIndex);
        if(item==null||item.isDisposed()){
            return;
        }

        grid.setFocusItem(item);

    }
}
