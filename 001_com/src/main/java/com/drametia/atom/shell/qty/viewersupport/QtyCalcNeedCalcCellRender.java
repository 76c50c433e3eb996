/*
 * Paints the need-calculation column. Quantity-expression rows draw checked and creator rows draw
 * unchecked. The flag is reset to checked after each paint, so rows of any other type also draw
 * checked.
 */
package com.drametia.atom.shell.qty.viewersupport;

import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.basic.ui.grid.cellrender.CustomizeCellRenderer;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.GC;

/**
 * <p>计算表需计算列的单元格绘制</p>
 *
 */
public class QtyCalcNeedCalcCellRender extends CustomizeCellRenderer {

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.grid.cellrender.CustomizeCellRenderer#paint(org.eclipse.swt.graphics.GC, java.lang.Object)
	 */
	@Override
	public void paint(GC gc, Object value) {
		GridItem item = (GridItem) value;
		Object data = item.getData();

		if (data instanceof QtyExpression) {
			this.setCheck(true);
		}
		else if (data instanceof GridItemCreator) {
			this.setCheck(false);
		}

		super.paint(gc, value);
		// Restoring true stops a creator row's unchecked state from carrying over to the next row
		// painted by this shared renderer.
		this.setCheck(true);
	}

}
