/*
 * Pops up a check list of the given color marks at a screen point so the user can choose which
 * colors to show. Rows are pre-checked from selectRGBs, which must be set before open because the
 * grid is built then. Each check toggle collects every checked color again into filterRGBs, and
 * the popup closes when it loses focus. filterRGBs stays null until the first toggle, so callers
 * can tell an untouched filter from one changed back to the same set.
 */
package com.drametia.basic.ui.colortag;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.drametia.basic.ui.util.ColorUtils;

/**
 * 按颜色标记过滤的弹出框：在指定位置列出给定的颜色标记，勾选要显示的颜色。
 * 失去焦点或按 Esc 时关闭；勾选有过改动时 {@link #getFilterRGBs()} 给出勾选的颜色，否则为 null。
 */
public class FilterColorTagDialog extends Dialog {

	/** 行高 */
	private static final int ITEM_HEIGHT = 26;

	/** 弹出位置（左上角，屏幕坐标） */
	private final Point location;

	/** 列出的标记 */
	private final List<ColorTag> cTags;

	/** 预先勾选的颜色 */
	private Set<String> selectRGBs;

	/** 勾选的颜色（有改动时） */
	private Set<String> filterRGBs;

	/** 颜色列表 */
	protected Grid grdColor;

	/**
	 * @param parentShell 父窗口
	 * @param location    弹出位置（左上角，屏幕坐标）
	 * @param cTags       列出的标记
	 */
	public FilterColorTagDialog(Shell parentShell, Point location, List<ColorTag> cTags) {
		super(parentShell);
		this.location = location;
		this.cTags = cTags;
		setShellStyle(SWT.TOOL | SWT.ON_TOP | SWT.APPLICATION_MODAL);
	}

	/**
	 * @param selectRGBs 预先勾选的颜色，可为 null
	 */
	public void setSelectRGBs(Set<String> selectRGBs) {
		// Read only in createDialogArea, so setting it after the dialog has opened does not change
		// the rows.
		this.selectRGBs = selectRGBs;
	}

	/**
	 * @return 勾选的颜色；勾选未改动时为 null
	 */
	public Set<String> getFilterRGBs() {
		return filterRGBs;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("颜色标记过滤");
		// The popup is closed directly; the result is read through getFilterRGBs, not through the
		// return code.
		newShell.addListener(SWT.Deactivate, e -> newShell.getDisplay().asyncExec(() -> {
			if (!newShell.isDisposed()) {
				close();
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

		Label title = new Label(container, SWT.NONE);
		title.setText("显示以下颜色标记的行：");
		GridData titleData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		titleData.heightHint = ITEM_HEIGHT;
		title.setLayoutData(titleData);

		// SWT.CHECK gives every row a check box, which ColorTagCellRender leaves to the default
		// renderer because showCheck is true.
		grdColor = new Grid(container, SWT.CHECK | SWT.SINGLE | SWT.V_SCROLL);
		grdColor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grdColor.setHeaderVisible(false);
		grdColor.setItemHeight(ITEM_HEIGHT);
		final GridColumn column = new GridColumn(grdColor, SWT.CHECK);
		column.setCellRenderer(new ColorTagCellRender(true, true));
		// The single column follows the client width, so the check, text and background span the
		// whole popup.
		grdColor.addListener(SWT.Resize, e -> column.setWidth(grdColor.getClientArea().width));
		// A null list gives an empty grid.
		if (cTags != null) {
			for (ColorTag tag : cTags) {
				GridItem item = new GridItem(grdColor, SWT.NONE);
				item.setText(tag.getName());
				item.setData(tag);
				RGB rgb = ColorUtils.toRGB(tag.getRGB());
				if (rgb != null) {
					// The row background carries the color here, because the renderer draws no
					// swatch in check mode.
					item.setBackground(new Color(rgb));
				}
				// Matching is by exact text, so a preset "255, 199, 206" with spaces leaves the
				// red row unchecked.
				item.setChecked(selectRGBs != null && selectRGBs.contains(tag.getRGB()));
			}
		}
		grdColor.addListener(SWT.Selection, e -> {
			// Only check toggles count; selecting a row without toggling its box does not change
			// filterRGBs.
			if (e.detail == SWT.CHECK) {
				collectChecked();
			}
		});

		Composite bottom = createColorTagBottomPart(container);
		if (bottom != null && bottom.getLayoutData() == null) {
			bottom.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		}
		return container;
	}

	/**
	 * 记下当前勾选的颜色
	 */
	private void collectChecked() {
		// A LinkedHashSet keeps the rows' order; an empty set means every box is unchecked, which
		// is not the same as null.
		Set<String> rgbs = new LinkedHashSet<String>();
		for (GridItem item : grdColor.getItems()) {
			if (item.getChecked() && item.getData() instanceof ColorTag) {
				rgbs.add(((ColorTag) item.getData()).getRGB());
			}
		}
		// The set is rebuilt from all rows each time instead of adding or removing only the
		// toggled one, so it always matches the grid.
		filterRGBs = rgbs;
	}

	/**
	 * 底部的操作区，默认没有
	 * 
	 * @param parent 对话框区域
	 * @return 操作区，没有时为 null
	 */
	protected Composite createColorTagBottomPart(Composite parent) {
		// Subclasses return their own composite to add actions below the list.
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
		// Clamps the point into the monitor's client area: with an area 1080 high starting at 0
		// and a dialog 300 high, y = 900 becomes 780.
		int x = Math.max(area.x, Math.min(location.x, area.x + area.width - initialSize.x));
		int y = Math.max(area.y, Math.min(location.y, area.y + area.height - initialSize.y));
		return new Point(x, y);
	}
}
