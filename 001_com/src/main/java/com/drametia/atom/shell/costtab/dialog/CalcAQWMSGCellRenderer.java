/*
 * Nebula grid cell renderer that paints rows whose data is a UnitProject through paintUncheck, and
 * uses the default painting for every other row.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.cost.business.project.UnitProject;

import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.GC;

public class CalcAQWMSGCellRenderer extends DefaultCellRenderer{

    @Override
    public void paint (GC gc, Object value) {
        GridItem item = (GridItem) value;
        Object data = item.getData();
        if( data instanceof UnitProject){
            paintUncheck(gc, value);  
            return;
        }
        super.paint(gc, value);
    }
    
}
