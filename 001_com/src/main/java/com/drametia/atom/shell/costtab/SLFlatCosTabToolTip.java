/*
 * Tooltip for the flat cost table grid. For the four long-text columns it shows the column title
 * as the header and the cell text as the body; all other columns, and points outside any column,
 * use the superclass behaviour.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.support.tools.StringUtil;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;

/**
 * <p>Description: 老表浮动提示信息！<p>
 *
 */
public class SLFlatCosTabToolTip extends FlatCosTabToolTip {
	/**
	 * 构造方法.
	 * @param grid
	 * @param style
	 * @param manualActivation
	 */
	public SLFlatCosTabToolTip(Grid grid, int style, boolean manualActivation) {
		super(grid, style, manualActivation);
	}

	@Override
	protected String getHeaderText(final Event event) {
		// The column is found from the mouse point; with no column there, the superclass header is
		// used.
		final GridColumn col = grid.getColumn(new Point(event.x, event.y));
		if (col == null) {
			return super.getHeaderText(event);
		}
		final String text = col.getText();

		if ("备注".equals(text) || "项目特征".equals(text) || "计算规则".equals(text)
				|| "工作内容".equals(text)) {
			return text;
		}
		return super.getHeaderText(event);
	}

	/**
	 * 获得GridItem显示提示文本.
	 * @param event
	 * @return
	 */
	@Override
	protected Object getToolTipArea(final Event event) {
		final Point point = new Point(event.x, event.y);
		final GridItem item = grid.getItem(point);
		final GridColumn col = grid.getColumn(point);

		if (col != null && item != null) {
			final String text = col.getText();

			if ("备注".equals(text) || "项目特征".equals(text) || "计算规则".equals(text)
					|| "工作内容".equals(text)) {
				// The cell text is read by the column's index in the grid. Empty or null text
				// returns null instead of falling back to the superclass.
				final String toolTipArea = item.getText(grid.indexOf(col));
				if (StringUtil.isStringEmptyOrNull(toolTipArea)) {
					return null;
				}
				return toolTipArea;
			}
		}
		return super.getToolTipArea(event);
	}
}
