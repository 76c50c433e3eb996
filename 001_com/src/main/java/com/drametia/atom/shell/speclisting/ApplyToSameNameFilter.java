/*
 * Viewer filter that keeps rows tied to the quotas of the chosen range, held in currentQuotas. A
 * quota row passes if it is one of them, and any other row passes if it is the range itself or if
 * its quota children include one of them. setCurrentQuota must be called before
 * setCurrentPosition, because currentQuotas is built at that moment with the current quota taken
 * out. While currentQuotas is null or empty, every row is hidden.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ApplyToSameNameFilter extends ViewerFilter {

	private CostItem currentPosition;

	private boolean ignoreHasNo = true;

	private Quota currentQuota;

	private List<Quota> currentQuotas = null;

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return matched(element);
	}

	protected boolean matched(Object element) {

		if (CollectionUtil.isEmpty(currentQuotas)) {
			return false;
		}

		if (element instanceof Quota) {

			Quota quota = (Quota) element;
			// The source quota is never offered as a target of itself; the check is by identity.
			if (currentQuota == quota) {
				return false;
			}

			// With the flag on, which is the default, quotas that already carry a code are hidden,
			// so only quotas with an empty or null code pass.
			if (ignoreHasNo && !StringUtil.isStringEmptyOrNull(quota.getCode())) {
				return false;
			}

			return currentQuotas.contains(quota);
		}

		BaseItem item = null;

		if (element instanceof ApplyAdjTreeModel) {

			ApplyAdjTreeModel model = (ApplyAdjTreeModel) element;
			item = model.getBaseItem();

		} else {

			// Any other element is assumed to be a BaseItem, and any other type throws
			// ClassCastException here.
			item = (BaseItem) element;
		}

		return isMatched(item);

	}

	private List<Quota> getQuotas(BaseItem item) {

		if (item == null) {
			return null;
		}

		List<Quota> reChildren = null;
		// Captions supply their related quotas rather than their children of class Quota.
		if (item instanceof Caption) {
			Caption caption = (Caption) item;
			reChildren = caption.getRelatedQuotaChildren();
		} else {
			reChildren = item.getChildrenByClass(Quota.class);
		}

		// The current quota is removed from the returned list, so it never counts as a match for
		// any node.
		if (!CollectionUtil.isEmpty(reChildren) && reChildren.contains(currentQuota)) {
			reChildren.remove(currentQuota);
		}
		
		return reChildren;
	}

	private boolean isMatched(BaseItem item) {

		// The range node itself always passes, even when it has no quota children.
		if (item == currentPosition) {
			return true;
		}

		boolean isMatched = false;

		List<Quota> reChildren = getQuotas(item);

		if (CollectionUtil.isEmpty(reChildren)) {
			return false;
		}

		for (Quota quota : reChildren) {
			if (currentQuotas.contains(quota)) {
				isMatched = true;
				break;
			}
		}

		return isMatched;
	}

	public void setCurrentPosition(CostItem currentPosition) {

		this.currentPosition = currentPosition;

		// A null range leaves currentQuotas as it was.
		if (currentPosition != null)
			this.currentQuotas = getQuotas(currentPosition);
	}

	public void setIgnoreHasNo(boolean ignoreHasNo) {
		this.ignoreHasNo = ignoreHasNo;
	}

	public void setCurrentQuota(Quota currentQuota) {
		this.currentQuota = currentQuota;
	}

}
