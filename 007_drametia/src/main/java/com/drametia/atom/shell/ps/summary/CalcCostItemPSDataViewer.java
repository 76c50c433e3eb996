/*
 * Supplies grid cells for flat calculation cost items: history columns read a fee record from a
 * progress-settlement snapshot, and every other field goes to the inherited reader. Writes are
 * ignored.
 */
package com.drametia.atom.shell.ps.summary;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.persistent.ps.model.PSDB;
import com.drametia.mole.persistent.ps.model.PSFeeItem;
import com.drametia.mole.persistent.ps.model.PSItem;

public class CalcCostItemPSDataViewer extends PSHistorySupportDataViewer {

	/**
	 * Finds the record through the owning SpecListing. The spec's id picks a PSItem in the
	 * snapshot, and the calc item's code picks a fee item inside it. Other item types and a
	 * missing PSItem give null, which getHisFiledValue shows as 0.
	 */
	@Override
	protected Object getPSHisItem(PSDB psdb, BaseItem curItem) {
		if (curItem instanceof FlatCalcCostItem) {
			FlatCalcCostItem calcItem = (FlatCalcCostItem) curItem;
			SpecListing spec = calcItem
					.getOwnerByClass(SpecListing.class);
			PSItem findItem = psdb.findItem(spec.getId());
			if (findItem == null) {
				return null;
			}

			PSFeeItem feeItem = findItem.findFeeItem(calcItem.getCode());

			return feeItem;
		}
		return null;

	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			obj = node.getData();
		}

		Double hisValue = getHisFiledValue(obj, fieldName);

		if (hisValue != null) {
			return hisValue;
		}

		return super.getFieldValue(obj, fieldName);
	}

	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName,
			Object element) {

		// Edits are not stored. The value is dropped and only a row refresh is asked for.
		return AbstractDataViewer.RefreshType.ROW;
	}

	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		// Editors get the same value as the display, history values included.
		return getFieldValue(obj, fieldName);
	}

}
