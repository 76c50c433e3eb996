/*
 * Tooltip that, over a Nebula Grid, shows the hovered column's title in bold above the hovered
 * cell's text. getToolTipArea finds the cell under the pointer and its text. getText returns that
 * text, or null when there is none. The header comes from getHeaderText. For a control that is not
 * a Grid, the header is empty and the text is null.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class CostItemSearchToolTip extends DefaultToolTip {

    private Control control;

    public CostItemSearchToolTip(Control control) {
        super(control);
        this.control = control;
    }

    public CostItemSearchToolTip(Control control, int style, boolean manualActivation) {
        super(control, style, manualActivation);
        this.control = control;
    }

    @Override
    protected Composite createToolTipContentArea(Event event, Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new RowLayout(SWT.VERTICAL));
        // The container and header share the tooltip background, and
        // super.createToolTipContentArea adds the default text under the header in the same
        // container.
        container.setBackground(getBackgroundColor(event));

        CLabel header = new CLabel(container, getStyle(event));
        header.setBackground(getBackgroundColor(event));
        header.setText(getHeaderText(event));
        header.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
        super.createToolTipContentArea(event, container);
        return container;

    }

    /**
     * 获得表头的文本
     */
    protected String getHeaderText(Event event) {
        if (!(this.control instanceof Grid)) {
            return "";
        }
        Grid grid = (Grid) control;
        GridColumn col = grid.getColumn(new Point(event.x, event.y));
        return col == null ? "" : col.getText();
    }

    /**
     * 获得提示的内容
     */
    protected String getText(Event event) {
        Object tip = getToolTipArea(event);
        if (tip instanceof String) {
            return (String) tip;
        }
        return null;
    }

    /**
     * 查找表格中单元格的内容
     */
    @Override
    protected Object getToolTipArea(Event event) {
        // Returns the cell text only when the pointer is over both a row and a column other than
        // the first. The first column, an empty cell, or a point outside the cells all yield null.
        String toolTipArea = null;
        if (!(this.control instanceof Grid)) {
            return toolTipArea;
        }
        Grid grid = (Grid) control;
        Point point = new Point(event.x, event.y);
        GridItem item = grid.getItem(point);
        GridColumn col = grid.getColumn(point);
        if (col != null && item != null) {
            // 第一列不显示提示
            if (grid.indexOf(col) == 0) {
                return toolTipArea;
            }
            toolTipArea = item.getText(grid.indexOf(col));
            if (StringUtil.isStringEmptyOrNull(toolTipArea)) {
                return null;
            }
            return toolTipArea;
        }
        return toolTipArea;
    }
}
