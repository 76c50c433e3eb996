/*
 * Finds the quotas that can be merged into one chosen quota, and merges them into it.
 * getSameCodeQuotas picks where to search from the project's pricing type: the children of the
 * given cost item, or the listing that owns the current quota. It keeps the quotas with the same
 * code and quota type, where neither quota has main quotas. doCombine then appends their quantity
 * expressions to the main quota and deletes them. It also deletes the quotas they referenced that
 * no longer list any main quota, and recalculates the project.
 */
package com.drametia.atom.shell.quota.combine;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 定额合并
 */
public class CombineToCurrentQuotaUtil {
	private CostItem costItem;
	private Quota currentQuota;
	
	public CombineToCurrentQuotaUtil(CostItem costItem, Quota currentQuota) {
		super();
		this.costItem = costItem;
		this.currentQuota = currentQuota;
	}
	
	/**
	 * 查询可合并定额（编号以及定额类别相同）
	 * @return - List
	 */
	public List<Quota> getSameCodeQuotas() {
		IBaseItem root = costItem.getRoot();
		// The cost item's root must be a Project, or this cast throws ClassCastException.
		Project project = (Project) root;
		if(project.isQuotaPricingType())
			return getSameCodeQuotasByQuotaPricing();
		else 
			return getSameCodeQuotasByListingPricing();
	}
	
	/**
	 * Listing pricing limits candidates to the listing that directly or indirectly owns the
	 * current quota.
	 */
	private List<Quota> getSameCodeQuotasByListingPricing() {
		@SuppressWarnings("unchecked")
		BaseItem currentListing = (BaseItem) currentQuota.getOwnerByClass(Listing.class);
		return getQuotas(currentListing);
    }
	
	/**
	 * 如果是标题节点，取其关联的定额；否则取其下的定额，
	 * 从中筛选出可与当前定额合并的定额。
	 * @param baseItem - BaseItem
	 */
	private List<Quota> getQuotas(BaseItem baseItem) {
		// A Caption supplies its related quotas instead of its own children, so captions and plain
		// items are searched the same way.
		List<Quota> quotas = new ArrayList<>();
		List<Quota> quotaList = null;
		if(baseItem instanceof Caption)
			quotaList = ((Caption) baseItem).getRelatedQuotaChildren();
		else 
			quotaList = baseItem.getChildrenByClass(Quota.class);
		for(Quota quota : quotaList) {
			// Compared by identity, so the current quota is never offered as a candidate for
			// merging into itself.
			if(quota != currentQuota && sameCode(currentQuota, quota))
				quotas.add(quota);
		}
		return quotas;
	}
	
	/**
     * 当「同一分部」或「同一清单的」都合并逻辑一致
     * 编号，定额类别相同, 并且不是被另一个定额符合时
     * @param first - Quota
     * @param second - Quota
     * @return - 是否可以合并
     */
    private boolean sameCode(Quota first, Quota second) {
    	// All three checks must pass; the last one fails as soon as either quota has main quotas.
    	if(validateString(first.getCode(), second.getCode()) 
    				&& validateString(first.getQuotaDef(), second.getQuotaDef())
    				&& QuotaCombineValidate.validateFallEffectQuota(first, second))
    		return true;
    	return false;
    }

	/**
	 * 验证字符串是否相等
	 */
    private static boolean validateString(String first, String second) {
    	// Null-safe equality: two nulls count as equal, and null never equals a non-null string.
    	return first != null ? first.equals(second) : second == null;
    }

	private List<Quota> getSameCodeQuotasByQuotaPricing() {
		return getQuotas(costItem);
    }

    /**
     * Does nothing for a null or empty list; otherwise each quota in the list is absorbed into
     * mainQuota in list order.
     */
    public void doCombine(Quota mainQuota, List<Quota> combineQuotas) {
		if(combineQuotas == null || combineQuotas.isEmpty())
			return;
		List<Quota> fallEffectQuotas = new ArrayList<>();
		for(Quota quota : combineQuotas) {
			// Quantity expressions are joined with "+", so a main expression "10" absorbing "5"
			// and then "2" becomes "10+5+2"; each side passes through StringUtil.null2String0
			// first.
			mainQuota.setQtyExpr(StringUtil.null2String0(mainQuota.getQtyExprStr())+"+"+StringUtil.null2String0(quota.getQtyExprStr()));
			List<Quota> refQs = quota.getRefQuotas();
			// References are collected without duplicates, so a quota referenced by several merged
			// quotas is checked once below.
			if(refQs != null && !refQs.isEmpty()) {
				for(Quota refQ : refQs) {
					if(!fallEffectQuotas.contains(refQ))
						fallEffectQuotas.add(refQ);
				}
			}
			if(quota.getOwner() instanceof BaseItem)
				((BaseItem) quota.getOwner()).delete(quota);
		}
		// This runs only after every merged quota has been deleted, so each referenced quota's
		// main-quota list is read after those deletions; one whose list is null or empty is
		// deleted.
		for(int i = fallEffectQuotas.size() -1; i >= 0; i--) {
			Quota refQ = fallEffectQuotas.get(i);
			if(refQ.getMainQuotas() == null || refQ.getMainQuotas().isEmpty()) {
				if(refQ.getOwner() instanceof BaseItem)
					((BaseItem) refQ.getOwner()).delete(refQ);
			}
		}
		// mainQuota's root must be a Project; calc recomputes totals after the merge.
		Project project = (Project) mainQuota.getRoot();
		project.calc();
	}
}
