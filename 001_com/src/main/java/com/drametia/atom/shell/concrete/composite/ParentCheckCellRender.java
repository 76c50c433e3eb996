/*
 * Draws a check box only on rows whose data is a CheckCostItem wrapping a Quota. Material rows
 * below a quota get none, and rows holding other data get the default renderer's answer.
 */
package com.drametia.atom.shell.concrete.composite;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;

import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 只有定额行显示选择框的单元格渲染器
 */
public class ParentCheckCellRender extends DefaultCellRenderer {

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer#isCheck(org.eclipse.nebula.widgets.grid.GridItem)
     */
    @Override
    public boolean isCheck(GridItem item) {
        Object data = item.getData();

        if (data instanceof CheckCostItem) {
            CostItem cItem = ((CheckCostItem) data).getItem();
            if (cItem instanceof Quota) {
                return true;
            }
            return false;
        }
        return super.isCheck();
    }

}
