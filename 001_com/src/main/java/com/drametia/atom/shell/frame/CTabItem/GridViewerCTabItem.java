/*
 * Abstract tab item for tabs backed by a grid tree viewer. Subclasses supply the viewer and its
 * column generator, so callers can treat any such tab as an IGridTreeViewerProvider.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

public abstract class GridViewerCTabItem extends CTabItem implements IGridTreeViewerProvider {

    public GridViewerCTabItem(CTabFolder parent, int style) {
        super(parent, style);
    }

    abstract
    public GridTreeViewer getGridTreeViewer();

    abstract
    public ColumnGenerator getColumnGenerator();

}
