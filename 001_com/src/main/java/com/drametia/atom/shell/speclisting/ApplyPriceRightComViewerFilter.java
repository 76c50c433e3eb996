/*
 * Viewer filter that hides quota rows whose quota is not in a given list. A row holds its quota
 * either directly as a CheckQuota or through an ApplyAdjTreeModel that wraps one. Rows that yield
 * no quota always stay visible.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ApplyPriceRightComViewerFilter extends ViewerFilter {
	private List<Quota> needShowQuotas = new ArrayList<>();

	/**
	 * Null becomes an empty list, so select never calls contains on null; an empty list hides
	 * every quota row.
	 */
	public void setNeedShowQuotas(List<Quota> needShowQuotas) {
		if(needShowQuotas == null) {
			needShowQuotas = new ArrayList<>();
		}
		this.needShowQuotas = needShowQuotas;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		Quota quota = null;
		if (element instanceof CheckQuota) {
			CheckQuota checkQuota = (CheckQuota) element;
			quota = checkQuota.getQuota();
		} else if (element instanceof ApplyAdjTreeModel) {
			ApplyAdjTreeModel adjTreeModel = (ApplyAdjTreeModel) element;
			BaseItem baseItem = adjTreeModel.getBaseItem();
			if (baseItem instanceof CheckQuota) {
				CheckQuota checkQuota = (CheckQuota) baseItem;
				quota = checkQuota.getQuota();
			}
		}
		// Rows without a quota are always kept.
		if (quota == null) {
			return true;
		}
		// Matching uses List.contains and therefore Quota.equals.
		return this.needShowQuotas.contains(quota);
	}

}
