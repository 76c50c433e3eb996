/*
 * Pops up a list of all color marks at a given screen point and closes as soon as one is picked.
 * createDialogArea fills a one-column grid from ColorTagManager, preselects the mark matching
 * defSelColor, and sends mouse-up and default selection through choose. choose records the tag and
 * returns OK. Losing focus cancels, and the button bar is replaced by an empty excluded composite,
 * so picking a row is the only way to get OK.
 */
package com.drametia.basic.ui.colortag;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 选择颜色标记的弹出框：在指定位置列出所有颜色标记，点击一项即选中并关闭（返回 OK）；
 * 失去焦点或按 Esc 时关闭（返回 CANCEL）。子类可在 {@link #createColorTagBottomPart(Composite)} 中加入底部的操作。
 */
public class ColorTagDialog extends Dialog {

	/** 行高 */
	private static final int ITEM_HEIGHT = 26;

	/** 弹出位置（左上角，屏幕坐标） */
	private final Point location;

	/** 预先选中的颜色 */
	private final String defSelColor;

	/** 选中的标记 */
	private ColorTag selCTag;

	/**
	 * @param parentShell 父窗口
	 * @param location    弹出位置（左上角，屏幕坐标）
	 * @param defSelColor 预先选中的颜色文本，可为 null（选中默认标记）
	 */
	public ColorTagDialog(Shell parentShell, Point location, String defSelColor) {
		super(parentShell);
		this.location = location;
		this.defSelColor = defSelColor;
		// ON_TOP keeps the popup above other windows, and APPLICATION_MODAL blocks input to the
		// rest of the application while it is open.
		setShellStyle(SWT.TOOL | SWT.ON_TOP | SWT.APPLICATION_MODAL);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("颜色标记");
		// The cancel is posted with asyncExec so it runs after the deactivation event, not inside
		// it; the disposed check covers a dialog that a pick has already closed.
		newShell.addListener(SWT.Deactivate, e -> newShell.getDisplay().asyncExec(() -> {
			if (!newShell.isDisposed()) {
				cancelPressed();
			}
		}));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Grid grid = new Grid(container, SWT.SINGLE | SWT.V_SCROLL);
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grid.setHeaderVisible(false);
		grid.setItemHeight(ITEM_HEIGHT);
		final GridColumn column = new GridColumn(grid, SWT.NONE);
		column.setCellRenderer(new ColorTagCellRender(true, false));
		// The single column follows the client width, so the swatch and text span the whole popup.
		grid.addListener(SWT.Resize, e -> column.setWidth(grid.getClientArea().width));

		ColorTag def = ColorTagManager.getColorTagMgr().getDefault();
		// A null defSelColor preselects the default mark; a color that find does not know gives
		// null, and then no row is preselected.
		ColorTag preselect = defSelColor == null ? def : ColorTagManager.getColorTagMgr().find(defSelColor);
		for (ColorTag tag : ColorTagManager.getColorTagMgr().getcTags()) {
			GridItem item = new GridItem(grid, SWT.NONE);
			item.setText(tag.getName());
			item.setData(tag);
			// Comparing by identity works because both tags come from the same singleton list.
			if (tag == preselect) {
				grid.setSelection(new GridItem[] { item });
			}
		}
		grid.addListener(SWT.MouseUp, e -> {
			// A mouse-up on empty space below the rows finds no item and is ignored.
			GridItem item = grid.getItem(new Point(e.x, e.y));
			if (item != null) {
				choose((ColorTag) item.getData());
			}
		});
		// DefaultSelection covers Enter and double-click, so a pick also works from the keyboard.
		grid.addListener(SWT.DefaultSelection, e -> {
			GridItem[] selection = grid.getSelection();
			if (selection.length > 0) {
				choose((ColorTag) selection[0].getData());
			}
		});

		Composite bottom = createColorTagBottomPart(container);
		// Only a subclass part that has no layout data of its own gets the full-width,
		// bottom-aligned default.
		if (bottom != null && bottom.getLayoutData() == null) {
			bottom.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		}
		return container;
	}

	private void choose(ColorTag tag) {
		selCTag = tag;
		okPressed();
	}

	/**
	 * 底部的操作区，默认没有
	 * 
	 * @param parent 对话框区域
	 * @return 操作区，没有时为 null
	 */
	protected Composite createColorTagBottomPart(Composite parent) {
		return null;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite empty = new Composite(parent, SWT.NONE);
		// exclude takes the empty bar out of the layout, so it uses no space below the grid.
		GridData data = new GridData(0, 0);
		data.exclude = true;
		empty.setLayoutData(data);
		return empty;
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		if (location == null) {
			return super.getInitialLocation(initialSize);
		}
		Rectangle area = getShell().getMonitor().getClientArea();
		// Clamps the point into the monitor's client area: with an area 1920 wide starting at 0
		// and a dialog 200 wide, x = 1800 becomes 1720.
		int x = Math.max(area.x, Math.min(location.x, area.x + area.width - initialSize.x));
		int y = Math.max(area.y, Math.min(location.y, area.y + area.height - initialSize.y));
		return new Point(x, y);
	}

	/**
	 * @return 选中的标记，未选择时为 null
	 */
	public ColorTag getSelCTag() {
		return selCTag;
	}
}
