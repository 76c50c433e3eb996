/*
 * Handles the check column of the right-hand grid and passes every other field to
 * AdjTreeModelDataViewer. Reading takes the CheckQuota from a plain row or from inside an
 * ApplyAdjTreeModel. Writing stores the new state and calls synCheckQuota on the owning composite,
 * so ApplyQuotaPriceManager follows the box.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

public class ApplyPriceToQuotaDataViewer extends AdjTreeModelDataViewer {
	private ApplyPriceRightComposite applyPriceToSameQuotaComposite;

	public ApplyPriceToQuotaDataViewer(ApplyPriceRightComposite applyPriceToSameQuotaComposite) {
		super();
		this.applyPriceToSameQuotaComposite = applyPriceToSameQuotaComposite;
	}

	@Override
	public Object getFieldValue(Object obj, String fieldId) {
		if (!"check".equals(fieldId))
			return super.getFieldValue(obj, fieldId);
		CheckQuota checkQuota = getCheckQuota(obj);
		if (checkQuota == null) {
			// Rows with no CheckQuota show as unchecked.
			return false;
		}
		return checkQuota.isCheck();
	}

	private CheckQuota getCheckQuota(Object obj) {
		CheckQuota checkQuota = null;
		if (obj instanceof CheckQuota) {
			checkQuota = (CheckQuota) obj;
		}
		// Not an else branch, but the two instanceof tests cannot both be true for the same
		// object.
		if (obj instanceof ApplyAdjTreeModel) {
			CostItem costItem = (CostItem)((ApplyAdjTreeModel) obj).getBaseItem();
			if (costItem instanceof CheckQuota) {
				checkQuota = (CheckQuota) costItem;
			}
		}
		return checkQuota;
	}

	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldId, Object element) {
		if (!"check".equals(fieldId))
			return super.setFieldValue(obj, fieldId, element);
		// Writes are only taken on plain CheckQuota rows; on any other row nothing changes and
		// only the cell redraws.
		if (!(obj instanceof CheckQuota))
			return AbstractDataViewer.RefreshType.CELL;
		// Any value that is not a Boolean counts as unchecked.
		Boolean check = false;
		if (element instanceof Boolean) {
			check = (Boolean) element;
		}
		CheckQuota checkQuota = getCheckQuota(obj);
		if (checkQuota == null) {
			return AbstractDataViewer.RefreshType.CELL;
		}
		checkQuota.setCheck(check);
		this.applyPriceToSameQuotaComposite.synCheckQuota(checkQuota, check);
		return AbstractDataViewer.RefreshType.CELL;
	}

}
