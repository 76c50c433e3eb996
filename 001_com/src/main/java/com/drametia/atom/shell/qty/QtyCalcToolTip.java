/*
 * Tooltip for a Nebula grid of quantity calculations that treats the column titled "累加" specially.
 * getToolTipArea returns an area only for a cell in that column, and createToolTipContentArea puts
 * a bold header line above the default tip text. getLocation keeps the default placement for that
 * column and positions other columns through GetLocationPoint.
 */
package com.drametia.atom.shell.qty;

import com.drametia.atom.shell.speclisting.GetLocationPoint;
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

/**
 * @title QtyCalcToolTip.java
 * @description 工程量计算表格的提示框
 */
public class QtyCalcToolTip extends DefaultToolTip {

	/**
	 * 对应的表格
	 */
	private Grid grid;

	/**
	 * @param grid
	 * @param style
	 * @param manualActivation
	 */
	public QtyCalcToolTip(Grid grid, int style, boolean manualActivation) {
		// The grid is kept so each event's pointer position can be resolved to a column, row and
		// cell.
		super(grid, style, manualActivation);
		this.grid = grid;
	}

	/**
	 * 创建弹出界面窗口
	 */
	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		// The container takes the tip's background colour so the header and the default content
		// read as one area.
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new RowLayout(SWT.VERTICAL));
		container.setBackground(this.getBackgroundColor(event));

		// Over the "累加" column the header shows a fixed hint. Elsewhere getHeaderText returns null
		// and the header has no text.
		CLabel header = new CLabel(container, this.getStyle(event));
		header.setBackground(this.getBackgroundColor(event));
		header.setText(this.getHeaderText(event));
		header.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));

		// The default content is built inside the same vertical container, so it appears below the
		// header.
		super.createToolTipContentArea(event, container);
		return container;
	}

	/**
	 * @param event
	 * @return
	 */
	protected String getHeaderText(Event event) {
		// The column under the pointer decides the header; a position outside any column yields
		// null.
		GridColumn col = this.grid.getColumn(new Point(event.x, event.y));
		if (col != null) {
			if ("累加".equals(col.getText())) {
				return "双击切换累加";
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.DefaultToolTip#getLocation(org.eclipse.swt.
	 * graphics.Point, org.eclipse.swt.widgets.Event)
	 */
	@Override
	public Point getLocation(Point tipSize, Event event) {
		// Column, row and cell are all looked up from the same pointer point of the event.
		GridColumn col = this.grid.getColumn(new Point(event.x, event.y));
		GridItem item = this.grid.getItem(new Point(event.x, event.y));
		Point cellPoint = this.grid.getCell(new Point(event.x, event.y));
		// getCell gives the column index in x, and that cell's bounds within the row are converted
		// to display coordinates to anchor the tip.
		Rectangle rectItem = item.getBounds(cellPoint.x);
		Point pt = this.grid.toDisplay(rectItem.x, rectItem.y);

		String columnText = col.getText();
		String position = null;
		// For "累加" the default placement is kept. Other columns are placed by GetLocationPoint
		// from the column title, the cell bounds and the display point, with no position hint.
		if ("累加".equals(columnText)) {
			return super.getLocation(tipSize, event);
		}
		GetLocationPoint location = new GetLocationPoint(columnText, position, rectItem, pt);
		return location.getLocationPoint();
	}

	@Override
	protected Object getToolTipArea(Event event) {
		// A non-null area is returned only when the pointer is over an existing row and column and
		// the column is "累加". Every such cell returns the same empty string, and any other
		// position returns null.
		Point point = new Point(event.x, event.y);
		GridItem item = this.grid.getItem(point);
		GridColumn col = this.grid.getColumn(point);
		if (col != null && item != null) {
			if ("累加".equals(col.getText())) {
				return "";
			}
		}
		return null;
	}
}
