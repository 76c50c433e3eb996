/*
 * Cell editing for the calcType column, allowing quotas and unlocked listings to be edited through
 * one shared combo box. Listings get three choices and quotas two. getValue maps the stored text
 * to its index in the current items, and setValue maps a chosen index back to text.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.editingsupport;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.ui.grid.CheckCellEditable;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellReEditor;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class CalcTypeListingGridEditingSupport extends ListingGridEditingSupport {

	/**
	 * getValue and setValue work by index into these arrays, so reordering them changes which text
	 * each index stands for.
	 */
	protected String[] listingCalcTypeItems = { "合价", "单价", "议价" };

	protected String[] quotaCalcTypeItems = { "合价", "议价" };

	/**
	 * A single editor is shared by all rows; getCellEditor swaps its items per element, so index
	 * lookups use the list set most recently.
	 */
	protected ComboBoxCellReEditor comboxEditor = new ComboBoxCellEditorEx(grid, new String[0]);

	public CalcTypeListingGridEditingSupport(GridTreeViewer gridTreeViewer,
			Map<Class<?>, AbstractDataViewer> mapDataViewers) {
		super(gridTreeViewer, "calcType", mapDataViewers);

		gridTreeViewer.addNewCellEditor(this.comboxEditor);
	}

	@Override
	public boolean canEdit(Object element) {
		// Locked listings are rejected before the general type check below would accept them.
		if (element instanceof Listing && CheckCellEditable.isListingLock(element)) {
			return false;
		}
		if ((element instanceof Listing) || (element instanceof Quota)) {
			return true;
		}
		return false;
	}

	@Override
	public Object getValue(Object element) {
		// A null property becomes "null" and so usually maps to -1.
		String value = String.valueOf(super.getValue(element));

		for (int i = 0; i < this.comboxEditor.getItems().length; i++) {
			if (value != null && value.equals(this.comboxEditor.getItems()[i])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void setValue(Object element, Object value) {
		if (value instanceof Integer) {
			Integer val = (Integer) value;
			// For example, index 2 with the two quota items is out of range and is ignored, as is
			// -1.
			if (val < 0 || val >= this.comboxEditor.getItems().length) {
				return;
			}

			super.setValue(element, this.comboxEditor.getItems()[val]);
		}
	}

	@Override
	public CellEditor getCellEditor(Object element) {
		// Elements that are neither listings nor quotas keep whatever items were set before.
		if (element instanceof Listing) {
			comboxEditor.setItems(listingCalcTypeItems);
		} else if (element instanceof Quota) {
			comboxEditor.setItems(quotaCalcTypeItems);
		}

		return comboxEditor;
	}

}
