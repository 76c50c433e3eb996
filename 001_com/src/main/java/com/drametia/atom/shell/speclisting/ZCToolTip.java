/*
 * Pops up a small editing shell beside a grid cell when the user clicks a quota row in one of the
 * given columns, letting them change that quota's main material or equipment items. The
 * constructor registers one listener on the grid. On mouse up it disposes any old popup, then
 * canShowTooltip checks the global auto-popup setting, the row data, the focus column and the item
 * list before building the shell, and calcPosition places it. Key presses and double clicks only
 * dispose the popup.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.tooltip.ToolTipBody;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ZCToolTip {

	/**
	 * Static, so it is shared by every ZCToolTip; a new popup overwrites it, and close disposes
	 * whatever it holds.
	 */
	public static Shell tip = null;
	protected Grid grid;
	protected ToolTipBody body;
	/**
	 * Column header texts that may open the popup; each is matched by exact equality.
	 */
	private String[] columns;

	public static void close() {
		if (tip != null) {
			tip.dispose();
		}
	}

	public ZCToolTip(Grid grid, String... columnNames) {
		this.grid = grid;
		columns = columnNames;
		grid.setToolTipText(""); //$NON-NLS-1$
		addGridListner(grid);
	}

	protected void addGridListner(Grid grid) {
		grid.addListener(SWT.MouseUp, zcGridEvent);
		grid.addListener(SWT.Deactivate, zcGridEvent);
		grid.addListener(SWT.MouseDoubleClick, zcGridEvent);
		grid.addListener(SWT.KeyDown, zcGridEvent);
	}

	private Listener zcGridEvent = new Listener() {
		private FormToolkit formToolkit;

		/*
		 * 调整ToolTip的宽, 高, x, y轴
		 */
		private void calcPosition(GridItem item) {
			tip.pack();
			// The focus cell's x is a column index, so the tip lines up with the focused column of
			// the clicked row.
			Point endPoint = grid.getFocusCell();
			Rectangle rectItem = item.getBounds(endPoint.x);
			Rectangle rectTip = tip.getBounds();
			Point pt = grid.toDisplay(rectItem.x, rectItem.y);
			Rectangle rectDisplay = Display.getCurrent().getBounds();
			// The tip opens at the cell's bottom-right corner. Example: screen width 1920, cell at
			// x=1700 with width 80, tip width 300. Since 2080 > 1920, x becomes 1620. Vertically
			// it moves up the same way when the tip's bottom would pass the screen edge.
			int x = pt.x + rectItem.width;
			int y = pt.y + rectItem.height;
			if (pt.x + rectItem.width + rectTip.width > rectDisplay.width) {
				x = rectDisplay.width - rectTip.width;
			}
			if (pt.y + rectItem.height + rectTip.height > rectDisplay.height) {
				y = rectDisplay.height - rectTip.height;
			}
			tip.setBounds(x, y, rectTip.width, rectTip.height);
		}

		// Returns true when any configured column text equals columnName exactly; a null or empty
		// array gives false.
		private boolean findColumn(String columnName) {
			boolean result = false;
			if (columns == null || columns.length <= 0)
				return result;
			for (String col : columns) {
				if (columnName.equals(col)) {
					result = true;
				}
			}
			return result;
		}

		/*
		 * 满足条件时显示ToolTip
		 */
		private boolean canShowTooltip(GridItem item) {

			// When the user has turned off the auto popup, nothing else is checked.
			boolean autoPopup = GlobalParams.getParams().getBoolParam("AUTO_POPUP_MODIFY_ZCSB");

			if (!autoPopup)
				return false;

			if (item.getData() != null && item.getData() instanceof Quota) {
				Point pt = grid.getFocusCell();
				grid.getParent();
				// A focus column index outside 0..columnCount-1 leaves no column to test, so no
				// popup is shown.
				if (pt.x < 0 || pt.x >= grid.getColumnCount()) {
					return false;
				}
				GridColumn gColumn = grid.getColumn(pt.x);
				if (findColumn(gColumn.getText())) {
					Quota quota = (Quota) item.getData();
					// The main-material price column selects type Z; every other listed column
					// selects SB.
					String rcjType = gColumn.getText().equals("主材单价") ? "Z" : "SB";
					List<BaseItem> zcList = ModifyZCOrSBUtil.getContentList(quota, rcjType);
					// With no items of that type there is nothing to edit, so no shell is created.
					if (zcList == null || zcList.size() == 0) {
						return false;
					}

					// NO_FOCUS keeps keyboard focus in the grid. The popup title is the edit
					// prefix plus the column text with 单价 removed.
					tip = new Shell(grid.getShell(), SWT.NO_FOCUS | SWT.TOOL);
					tip.setLayout(new FillLayout(SWT.VERTICAL));
					body = new ToolTipBody(tip, grid, SWT.NONE,
							new StringBuilder("修改").append(gColumn.getText().replace("单价", "")).toString());
					createTipArea(rcjType, body.getContanier(), quota, zcList);
					body.pack();
					return true;
				}

			}

			return false;
		}

		public void createTipArea(final String rcjType, Composite parent, Quota quota, List<BaseItem> contents) {
			formToolkit = new FormToolkit(parent.getDisplay());
			Composite cmpContainer = formToolkit.createComposite(parent);
			// Three columns with no margins: the editing composite spans all three in the first
			// row, and the checkbox falls to the next row.
			GridLayout grdLayout = new GridLayout(3, false);
			grdLayout.marginWidth = 0;
			grdLayout.marginHeight = 0;
			cmpContainer.setLayout(grdLayout);
			ModifyZCSBComposite composite = new ModifyZCSBComposite(cmpContainer, quota, contents, rcjType,
					ModifyZCOrSBUtil.getOrigEditingSupports(grid));
			Button button = formToolkit.createButton(cmpContainer, "不再弹出该窗口", SWT.CHECK);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DialogAssistant.openInfomation(
							"您禁用了自动弹出修改主材、设备窗" + "\n" + "如果想恢复弹出，可在【个性设置】-【浮动窗体设置】中设定。");
					// Stores the auto-popup setting as false, which canShowTooltip reads, so later
					// clicks open nothing until it is switched back; close here is the static
					// ZCToolTip.close.
					GlobalParams.getParams()
							.setProperty("AUTO_POPUP_MODIFY_ZCSB", String.valueOf(false));
					close();
				}

			});
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
			cmpContainer.pack();
		}

		@Override
		public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.KeyDown:
			// Typing or double-clicking in the grid dismisses the popup without opening a new one.
			case SWT.MouseDoubleClick:
				if (tip != null)
					tip.dispose();
				break;
			case SWT.MouseUp:
				if (tip != null)
					tip.dispose();
				// The old popup is disposed before a new one is built, because canShowTooltip
				// overwrites the static field.
				Point point = new Point(event.x, event.y);
				GridItem item = grid.getItem(point);
				GridColumn column = grid.getColumn(point);
				// The click must land on both a row and a column, although canShowTooltip then
				// tests the focus column rather than the clicked one.
				if ((item != null) && (column != null)) {
					if (canShowTooltip(item)) {
						calcPosition(item);
						tip.setVisible(true);
					} else {
						if (tip != null)
							tip.dispose();
					}
				} else {
					if (tip != null)
						tip.dispose();
				}
				break;
			default:
				break;
			}
		}
	};
}
