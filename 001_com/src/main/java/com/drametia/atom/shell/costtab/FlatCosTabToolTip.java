/*
 * Shows a hover tooltip on a Grid with an item's remark when the pointer rests in the top-left
 * corner of a cell in the item name and specification column. getText takes its text from
 * getToolTipArea, and createToolTipContentArea puts a bold annotation header above that text.
 * getLocation positions the tip relative to the hovered cell through GetLocationPoint. The corner
 * check can be turned off with the GRID_ACTIVE_KEY_NAME_CHK global parameter, which defaults to
 * on.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.shell.speclisting.GetLocationPoint;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class FlatCosTabToolTip extends DefaultToolTip {
    /**
     * Side length in pixels of the square hotspot at a cell's top-left corner.
     */
    private static final int AREA_SIZE = 8;

    protected Grid           grid;

    public FlatCosTabToolTip(Grid grid, int style, boolean manualActivation) {
        super(grid, style, manualActivation);
        this.grid = grid;
    }

    @Override
    protected Object getToolTipArea(Event event) {
        Point point = new Point(event.x, event.y);
        GridItem item = grid.getItem(point);
        GridColumn col = grid.getColumn(point);
        if ((col != null) && (item != null)) {
            Point cellPoint = grid.getCell(point);
            Rectangle rectItem = item.getBounds(cellPoint.x);
            Object data = item.getData();
            // Only the name column responds, and only while the global switch is on.
            if ("项目名称及规范".equals(col.getText())
                && GlobalParams.getParams()
                    .getBoolParam("GRID_ACTIVE_KEY_NAME_CHK", true)) {
                // The hotspot is the AREA_SIZE square at the cell's top-left. A cell at (100, 40)
                // accepts the pointer at (105, 45) but not at (110, 45).
                int limitX = rectItem.x + AREA_SIZE;
                int limitY = rectItem.y + AREA_SIZE;
                if ((event.x < limitX) && (event.y < limitY)) {

                    // Row data may be a BaseItem or a TreeNode wrapping one; other data, or a null
                    // or empty remark, gives no tooltip.
                    if (data instanceof BaseItem) {
                        String remark = buildBaseItemRemark((BaseItem)data);
                        if (StringUtil.isStringEmptyOrNull(remark)) {
                            return null;
                        }
                        return remark;
                    } else {
                        if (data instanceof TreeNode) {
                            Object tData = ((TreeNode)data).getData();
                            if (tData instanceof BaseItem) {
                                String remark = buildBaseItemRemark((BaseItem)tData);
                                if (StringUtil.isStringEmptyOrNull(remark)) {
                                    return null;
                                }
                                return remark;
                            }
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    private String buildBaseItemRemark(BaseItem bItem) {
        String result;
        // Returns the text after the first "@@" if there is one, otherwise the whole remark. So
        // "cost@@see note" yields "see note", and a null remark yields null.
        String remark = bItem.getRemark();
        result = null;
        if (remark != null) {
            int apos = remark.indexOf("@@");
            if (apos >= 0) {
                result = remark.substring(apos + 2);
            } else {
                result = remark;
            }
        }
        return result;
    }

    @Override
    protected String getText(Event event) {
        // Text exists only when getToolTipArea returned a remark string.
        Object tip = getToolTipArea(event);
        if (tip instanceof String) {
            return (String)tip;
        }
        return null;
    }

    protected String getHeaderText(Event event) {
        // A header is given only over the name column; elsewhere it is null.
        GridColumn col = grid.getColumn(new Point(event.x, event.y));
        if (col != null) {
            if ("项目名称及规范".equals(col.getText())) {
                return "批注";
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    @Override
    protected Composite createToolTipContentArea(Event event, Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new RowLayout(SWT.VERTICAL));
        container.setBackground(getBackgroundColor(event));

        // The header label sits above the content that DefaultToolTip builds into the same
        // vertical container, and both use the event's background colour.
        CLabel header = new CLabel(container, getStyle(event));
        header.setBackground(getBackgroundColor(event));
        header.setText(getHeaderText(event));
        header.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
        super.createToolTipContentArea(event, container);
        return container;
    }

    @Override
    public Point getLocation(Point tipSize, Event event) {
        // Anchors the tip at the hovered cell's top-left in display coordinates; only the name
        // column also passes the annotation position label.
        GridColumn col = grid.getColumn(new Point(event.x, event.y));
        GridItem item = grid.getItem(new Point(event.x, event.y));
        Point cellPoint = grid.getCell(new Point(event.x, event.y));
        Rectangle rectItem = item.getBounds(cellPoint.x);
        Point pt = grid.toDisplay(rectItem.x, rectItem.y);
        String columnText = col.getText();
        String position = null;
        if ("项目名称及规范".equals(columnText)) {
            position = "批注";
        }
        GetLocationPoint location = new GetLocationPoint(columnText, position, rectItem, pt);
        return location.getLocationPoint();
    }
}
