/*
 * Tooltip for a Nebula grid that shows a material's price source when the pointer is over the
 * column titled 信息价价格. getToolTipArea picks the cell under the pointer and yields the source only
 * when the global show-source option is on and the row's data is a Material; getText reuses that
 * result. The content area stacks a bold header above the base tooltip content, and the tip is
 * placed at the lower-right corner of the hovered cell.
 */
package com.drametia.atom.shell.project.material.support;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.resourcemanager.ResourceManager;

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

public class MaterialToolTip extends DefaultToolTip {

    private Grid grid;

    public MaterialToolTip(Grid control, int toolTipStyle, boolean manualActivation) {
        super(control, toolTipStyle, manualActivation);
        grid = control;
    }

    @Override
    protected Object getToolTipArea(Event event) {
        //获得单元格
        Point point = new Point(event.x, event.y);
        // Both a row and a column must be under the pointer; empty space yields null.
        GridItem item = grid.getItem(point);
        GridColumn col = grid.getColumn(point);
        if (col == null || item == null) {
            return null;
        }
        // The column is matched by its visible title, so changing the header text stops the
        // tooltip.
        if (!("信息价价格".equals(col.getText()))) {
            return null;
        }
        //判断是否为活动状态
        if (!GlobalParams.getParams().getBoolParam(
                "GRIDGRID_ACTIVE_KEY_SHOW_MATE_MARKET_SOURCE", true)) {
            // Reached when the show-source option, which counts as on when unset, has been turned
            // off.
            return null;
        }
        //获得数据
        Object data = item.getData();
        if (!(data instanceof Material)) {
            return null;
        }
        return ((Material) data).getPriceSource();
    }

    protected String getText(Event event) {
        // Any non-String area, including null, gives no text.
        Object tip = getToolTipArea(event);
        if (tip instanceof String) {
            return (String) tip;
        }
        return null;
    }

    @Override
    protected Composite createToolTipContentArea(Event event, Composite parent) {
        // A vertical RowLayout stacks the header above whatever the base class adds into the same
        // container.
        Composite container = new Composite(parent, SWT.NONE);
        RowLayout rl = new RowLayout(SWT.VERTICAL);
        container.setLayout(rl);
        container.setBackground(getBackgroundColor(event));

        //自定义创建title内容
        CLabel header = new CLabel(container, getStyle(event));
        header.setBackground(getBackgroundColor(event));
        // The header text is fixed; the price source itself reaches the tip through getText in the
        // base content.
        header.setText("信息价来源");
        header.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));

        //调用父类实现的方法
        super.createToolTipContentArea(event, container);

        return container;
    }

    @Override
    public Point getLocation(Point tipSize, Event event) {
        GridItem item = grid.getItem(new Point(event.x, event.y));
        Point point = grid.getCell(new Point(event.x, event.y));
        if (item != null && point != null) {
            // getCell puts the column index in x, used to get that cell's bounds; a cell at (100,
            // 40) sized 80 by 20 puts the tip at grid point (180, 60), mapped to the display.
            Rectangle rectItem = item.getBounds(point.x);
            Point pt = grid.toDisplay(rectItem.x, rectItem.y);
            return new Point(pt.x + rectItem.width, pt
                        .y
                            + rectItem.height);
        }
        // Outside a cell, the default placement is used.
        return super.getLocation(tipSize, event);
    }
}
