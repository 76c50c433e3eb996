/*
 * Row-header renderer that numbers Quota rows by their position among Quota rows in the same grid,
 * leaving all other rows blank.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Quota;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.internal.DefaultRowHeaderRenderer;

/**
 * 定额行的行首：定额行按定额在表格中的顺序编号（1 起），定额下的明细行不编号。
 */
public class QuotaItemGridRowRender extends DefaultRowHeaderRenderer {

	@Override
	public String getHeaderText(GridItem item) {
		if (!(item.getData() instanceof Quota)) {
			return "";
		}
		// Counts Quota rows from the top up to and including this row; in rows Quota, Content,
		// Content, Quota the last row gets "2". The scan runs again for every header drawn.
		int no = 0;
		for (GridItem gridItem : item.getParent().getItems()) {
			if (gridItem.getData() instanceof Quota) {
				no++;
			}
			if (gridItem == item) {
				break;
			}
		}
		return String.valueOf(no);
	}
}
