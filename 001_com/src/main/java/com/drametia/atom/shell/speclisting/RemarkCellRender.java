/*
 * Grid cell renderer that paints the normal cell first and then, when the row's item has a
 * non-empty remark, fills a small red triangle in the cell's top-left corner. The row data may be
 * the item itself or a TreeNode that wraps it.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.basic.ui.grid.cellrender.CustomizeCellRenderer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.resourcemanager.ColorManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class RemarkCellRender extends CustomizeCellRenderer {
    
    @Override
    public void paint(GC gc, Object value) {
        super.paint(gc, value);
        // value is cast to GridItem without a check, so this renderer only suits Nebula grid
        // cells.
        GridItem item = (GridItem)value;
        Object data   = item.getData();
        
        if (data instanceof BaseItem) {
            this.drawTrigon(gc, (BaseItem)data);
        } else if (data instanceof TreeNode) {
            Object tData = ((TreeNode)data).getData();
            if (tData instanceof BaseItem) {
                this.drawTrigon(gc, (BaseItem)tData);
            }
        }

    }
    
    private void drawTrigon(GC gc, BaseItem baseItem) {
        String remark = baseItem.getRemark();
        
        if (!StringUtil.isStringEmptyOrNull(remark)) {
            Rectangle rectangle = this.getBounds();
            gc.setBackground(ColorManager.getSystemColor(SWT.COLOR_RED));
            // The vertices are the corner, 5 pixels to its right and 5 pixels below it, so the
            // mark keeps the same size whatever the cell's size.
            gc.fillPolygon(new int[] { rectangle.x, rectangle.y, rectangle.x + 5, rectangle.y, rectangle.x, rectangle.y + 5 });
        }
    }

}
