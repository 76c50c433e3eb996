/*
 * Tooltip for a control that, when the control is a Nebula Grid, shows the text of the cell under
 * the pointer. That text appears under a bold title holding the header of the column under the
 * pointer. For any other control the title is empty and the content area is null.
 */
package com.drametia.atom.shell.project.material;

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

public class RelatedQuotaToolTip extends DefaultToolTip{

	private Control control;

	public RelatedQuotaToolTip(Control control, int style, boolean manualActivation) {
		super(control, style, manualActivation);
		this.control = control;
	}

	/*
	 * 自定义提示框格式
	 */
	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		Composite container = new Composite(parent, SWT.NONE); // 复合组件
		container.setLayout(new RowLayout(SWT.VERTICAL)); // 自定义布局格式
		container.setBackground(getBackgroundColor(event)); // 设置背景色

		CLabel header = new CLabel(container, getStyle(event)); // 提示框标题
		header.setBackground(getBackgroundColor(event)); // 标题背景色
		header.setText(getHeaderText(event)); // 标题

		header.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD)); // 字体
		// The inherited content is added inside the same container, so the vertical RowLayout
		// places it below the header label.
		super.createToolTipContentArea(event, container); // 提示框内容
		return container;
	}

	/**
	 * 返回标题
	 */
	protected String getHeaderText(Event event) {
		// The column is found from the event's pointer position, so the title follows the column
		// under the mouse; no column gives an empty title.
		if (!(control instanceof Grid)) {
			return "";
		}
		Grid grid = (Grid) control;
		GridColumn col = grid.getColumn(new Point(event.x, event.y));
		return col == null ? "" : col.getText();
	}

	/**
	 * 返回内容
	 */
	protected String getText(Event event) {
		// Reuses getToolTipArea so the body text is always the same cell text used to track the
		// tooltip area.
		Object tip = getToolTipArea(event);
		if (tip instanceof String) {
			return (String) tip;
		}
		return null;
	}

	/**
	 * 获取内容
	 */
	@Override
	protected Object getToolTipArea(Event event) {
		String toolTipArea = null;

		if (!(control instanceof Grid)) {
			return toolTipArea;
		}

		Grid grid = (Grid) control;
		Point point = new Point(event.x, event.y);
		GridItem item = grid.getItem(point);
		GridColumn col = grid.getColumn(point);

		// If the pointer is not over both a row and a column the result stays null; an empty or
		// null cell text is also turned into null.
		if (col != null && item != null) {
			toolTipArea = item.getText(grid.indexOf(col));
			if (StringUtil.isStringEmptyOrNull(toolTipArea)) {
				return null;
			}
		}
		return toolTipArea;
	}
}
