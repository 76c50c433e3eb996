/*
 * Shows a titled tooltip over a Nebula Grid after a 500 ms delay, and only when the pointer is
 * over an item that carries data. createToolTipContentArea builds a ToolTipBody, lets the subclass
 * fill its container through createTipArea, and then packs the body to fit the content.
 */
package com.drametia.basic.ui.grid.tooltip;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * 表格的提示框：鼠标停在有数据的行上时弹出，带标题，内容由 {@link #createTipArea(Composite)} 创建。
 */
public abstract class GridToolTip extends ToolTip {

	protected String title;

	protected Grid grid;

	public GridToolTip(String title, Grid grid) {
		// NO_RECREATE keeps the open tooltip instead of rebuilding it as the pointer moves; false
		// leaves manual activation off, so the tooltip follows mouse hovering.
		super(grid, ToolTip.NO_RECREATE, false);
		this.title = title;
		this.grid = grid;
		setHideOnMouseDown(true);
		setPopupDelay(500);
	}

	@Override
	protected boolean shouldCreateToolTip(Event event) {
		if (!super.shouldCreateToolTip(event)) {
			return false;
		}
		GridItem item = grid.getItem(new Point(event.x, event.y));
		return item != null && item.getData() != null;
	}

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		ToolTipBody body = new ToolTipBody(parent, grid, org.eclipse.swt.SWT.NONE, title);
		createTipArea(body.getContanier());
		body.pack();
		return body;
	}

	/**
	 * 创建提示框的内容
	 */
	public abstract void createTipArea(Composite parent);
}
