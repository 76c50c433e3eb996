/*
 * Editing support for the market price of combined material rows that have children. A price that
 * differs from the current one by more than 1e-6 makes the row use a user material, which is then
 * given the price. A row not yet tagged USER first gets a new user material built from the project
 * material.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.cost.extend.material.MaterialCombineItem;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class ConflictMatePriceEdittingSupport extends DefaultEditingSupport {

	public ConflictMatePriceEdittingSupport(GridTreeViewer gridTreeViewer, String fieldName,
			Map<Class<?>, AbstractDataViewer> mapDataViewers) {
		super(gridTreeViewer, fieldName, mapDataViewers);
	}

	@Override
	public boolean canEdit(Object element) {
		if (element instanceof MaterialCombineItem) {
			MaterialCombineItem mci = (MaterialCombineItem) element;
			return mci.hasChildren();
		}
		return false;
	}

	@Override
	public void setValue(Object element, Object value) {
		if (element instanceof MaterialCombineItem) {
			MaterialCombineItem mci = (MaterialCombineItem) element;
			double price = 0;
			// Accepts a Double or a parsable String; any other value, or text that fails to parse,
			// leaves the row unchanged.
			if (value instanceof Double) {
				price = (double) value;
			} else if (value instanceof String) {
				try {
					price = Double.valueOf((String) value);
				} catch (NumberFormatException e) {
					return;
				}
			} else {
				return;
			}
			// Differences of 1e-6 or less count as the same price, so re-entering the shown value
			// does nothing.
			if (Math.abs(price - mci.getMarketPrice()) > 1e-6) {
				Material newMate = null;
				// The first edit builds a user material from child 0; later edits reuse it,
				// keeping earlier changes.
				if (mci.getTag() != ClipBoardOptionContext.ConflictOption.USER.ordinal()) {
					newMate = CopyNPasteHandler.getPasteMateHandler()
							.genUserMate(((MaterialCombineItem) mci.getItem(0)).getMate());
					mci.setMate(newMate);
					mci.setTag(ClipBoardOptionContext.ConflictOption.USER.ordinal());
				} else {
					newMate = mci.getMate();
				}
				// An edited material typed "CB" is changed to "CS" before its price is set.
				if ("CB".equals(newMate.getRCJType())) {
					newMate.setRCJType("CS");
				}
				newMate.setMarketPrice(price);
				getGridTreeViewer().refresh();
			}
		}
	}

}
