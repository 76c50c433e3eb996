/*
 * Check-cell renderer that draws a checkbox only on Listing rows and leaves painting unchanged.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.atom.cost.business.listing.Listing;

import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.GC;

/**
 * <pre>
 * 批量编制时，只有清单项才显示勾选状态，其它项一律隐藏
 * </pre>
 */
public class ZJListingGridCheckCellRender extends DefaultCellRenderer {

	@Override
	public void paint(GC gc, Object value) {
		super.paint(gc, value);
	}
	
	/**
	 * A row is checkable only if the base renderer allows it and its data is a Listing.
	 */
	@Override
	public boolean isCheck(GridItem item) {
		/** 只有清单项显示勾选框 */
		if(super.isCheck(item) && (item.getData() instanceof Listing)) return true;
		return false;
	}

	
}
