/*
 * Supplies a JFace tree with a quota's adjustments. A Quota input or parent yields one adjustment
 * model per entry in its adjustment list, a BatchAdjust yields its own adjustment models, and a
 * collection input is shown as its elements. The provider keeps no state, so dispose and
 * inputChanged have nothing to do, and getParent always answers null.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.BatchAdjust;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AdjustDetailContentProvider implements ITreeContentProvider {
	
	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Quota) {
			// A single quota given as input shows its adjustments as the top-level rows.
			return getChildren(inputElement);
		}
		if (inputElement instanceof List<?> || inputElement instanceof Collection<?>) {
			Collection<?> params = (Collection<?>) inputElement;
			 return params.toArray();
		}
		// Any other input yields null rather than an empty array.
		return null;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Quota) {
			Quota quota = (Quota)parentElement;
			QuotaAdjustList adjustList = quota.getQuotaAdjustList();
			if (adjustList==null) {
				return new Object[0];
			}
			List<QuotaAdjust> adjList = adjustList.getAdjList();
			if (CollectionUtil.isEmpty(adjList)) {
				return new Object[0];
			}
			List<AbstractAdjust> adjusts = new ArrayList<AbstractAdjust>();
			for (QuotaAdjust quotaAdjust : adjList) {
				
				// Models are built anew on every call, so the tree receives new objects each time
				// it asks for children.
				adjusts.add(QuotaAdjustUtil.createAdjustModel(quotaAdjust));
			}
			return adjusts.toArray();
		}
		if (parentElement instanceof BatchAdjust) {
			return ((BatchAdjust)parentElement).getAdjustModels().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Mirrors the null and empty checks in getChildren, so a quota shows an expand arrow only
		// when it has adjustments.
		if (element instanceof Quota) {
			Quota quota = (Quota)element;
			QuotaAdjustList adjustList = quota.getQuotaAdjustList();
			if (adjustList==null) {
				return false;
			}
			List<QuotaAdjust> adjList = adjustList.getAdjList();
			if (CollectionUtil.isEmpty(adjList)) {
				return false;
			}
			return true;
		}
		if (element instanceof AbstractAdjust) {
			// Only batch adjustments are expandable; their children come from getAdjustModels in
			// getChildren.
			return ((AbstractAdjust)element).isBatchAdjust();
		}
		return false;
	}

}
