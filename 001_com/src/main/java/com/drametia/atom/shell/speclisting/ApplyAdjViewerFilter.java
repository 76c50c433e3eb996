/*
 * Decides which rows the quota grid shows for the current source quota. CheckQuota rows pass by
 * quota rules, while tree rows, whether models or plain items, pass when they are the current
 * position or contain a matching quota. setCurrentPosition caches the quotas under the position,
 * which every rule depends on; while that cache is empty, nothing is shown.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ApplyAdjViewerFilter extends ViewerFilter {


	private CostItem currentPosition;
	private boolean ignoreHasAdj = false;
	private boolean searchBySameName = false;
	private Quota currentQuota;
	private List<Quota> currentQuotas = null;
	private String searchText;
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return matched(element);
	}

	/**
	 * CheckQuota rules, in order: the source itself is hidden, and a quota with adjustments is
	 * hidden when ignoreHasAdj is set. With same-name on, name equality alone decides, so the
	 * position and code checks are skipped. Otherwise any set search text must appear in the name,
	 * and the quota must lie under the position and share the source's code.
	 */
	@SuppressWarnings("unchecked")
	protected boolean matched(Object element) {
		Quota quota = null;
		if(CollectionUtil.isEmpty(currentQuotas)) {
			return false;
		}
		if(element instanceof CheckQuota) {
			quota = ((CheckQuota)element).getQuota();
			if(currentQuota == quota) {
				return false;
			}
			if(ignoreHasAdj && quota.hasAdjusts()) {
				return false;
			}
			if(searchBySameName ) {
				return StringUtil.sameStr(quota.getName(), currentQuota.getName()) ? true : false;
			}
			if(!StringUtil.isEmpty(searchText) && !quota.getName().contains(searchText) ) {
				return false;
			}
			return currentQuotas.contains(quota) 
						&& StringUtil.sameStr(quota.getCode(), currentQuota.getCode());
		}
		BaseItem item = null;
		if( element instanceof ApplyAdjTreeModel) {
			ApplyAdjTreeModel model = (ApplyAdjTreeModel)element;
			item = model.getBaseItem();
		}else {
			item = (BaseItem)element;
		}
		return isMatched(item);
	}

	/**
	 * Captions contribute their related quotas and other items their direct Quota children. The
	 * source quota is removed so it never matches itself.
	 */
	private List<Quota> getQuotas(BaseItem item) {
		if(item == null) {
			return null;
		}
		List<Quota> reChildren = null;
		if(item instanceof Caption) {
			Caption caption = (Caption)item;
			reChildren = caption.getRelatedQuotaChildren();
		}else {
			reChildren = item.getChildrenByClass(Quota.class);
		}
		if(CollectionUtil.isEmpty(reChildren) == false //不显示自己
					&& reChildren.contains(currentQuota)) {
			reChildren.remove(currentQuota);
		}
		return reChildren;
	}

	/**
	 * The position node always matches so the tree root stays visible. Any other node matches when
	 * a quota under it shares the source's code and also lies under the position.
	 */
	private boolean isMatched(BaseItem item) {
		if(item == currentPosition) {
			return true;
		}
		boolean isMatched = false;
		List<Quota> reChildren = getQuotas(item);
		if(CollectionUtil.isEmpty(reChildren)){
			return false;
		}
		for (Quota quota : reChildren) {
			if(StringUtil.sameStr(quota.getCode(), currentQuota.getCode()) 
					&& currentQuotas.contains(quota)){
				isMatched = true;
				break;
			}
		}
		return isMatched;
	}

	
	/**
	 * A null position keeps the previous quota cache.
	 */
	public void setCurrentPosition(CostItem currentPosition) {
		this.currentPosition = currentPosition;
		if(currentPosition!=null) {
			currentQuotas = getQuotas(currentPosition);
		}
	}

	public void setIgnoreHasAdj(boolean ignoreHasAdj) {
		this.ignoreHasAdj = ignoreHasAdj;
	}

	public void setSearchBySameName(boolean searchBySameName) {
		this.searchBySameName = searchBySameName;
	}

	public void setCurrentQuota(Quota currentQuota) {
		this.currentQuota = currentQuota;
	}

	public CostItem getCurrentPosition() {
		return currentPosition;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
	
}
