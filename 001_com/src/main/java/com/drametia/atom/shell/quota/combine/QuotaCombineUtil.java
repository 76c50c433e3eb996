/*
 * Builds a tree of merge groups under a root cost item and then performs the selected merges.
 * buildCombineItem scans each SpecListing's GrpListing and StepCost containers.
 * buildCombineItemByUnitCost scans the root's own quotas, or a Caption's related quotas. Either
 * one clears combineList and adds one node per group: the first matching quota, with each later
 * match as a child, all selected. The UI may then change selections and the two flags before
 * doCombine runs. In each group, doCombine folds the selected quotas into one target and
 * recalculates the project.
 */
package com.drametia.atom.shell.quota.combine;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class QuotaCombineUtil {

	private CostItem root;
	private List<QuotaCombineItem> combineList = new ArrayList<>();
	/**
	 * When set, the target quota's referenced quotas are marked auto-sum during doCombine.
	 */
	private boolean switchToAutoSum;// 将被合并的定额设置为自动汇总
	/**
	 * When set, doCombine deletes referenced quotas that are auto-sum and left with no main quota.
	 */
	private boolean delUselessQuotas;// 删除被合并后没用定额
	
	/**
	 * Passed through checkQuota as methodType.
	 */
	public static final String SPEC_TYPE = "同一分部";
	public static final String LISTING_TYPE = "同一清单";
	
	public QuotaCombineUtil(CostItem root) {
		this.root = root;
	}
	
	/**
	 * Only the first child of the owner type is searched; returns an empty list when the
	 * SpecListing has none.
	 */
	private List<BaseItem> getQuotas(SpecListing specListing, ListingOwner owner) {
		Class<? extends CostItem> type = owner.getOwnerClass();
		List<BaseItem> baseItems = getBaseItems(specListing,type);
		if(baseItems != null && !baseItems.isEmpty()) {
			BaseItem baseItem = baseItems.get(0);
			return getBaseItems(baseItem,Quota.class);
		}
		return new ArrayList<>();
	}
	private List<BaseItem> getBaseItems(BaseItem baseItem,Class<?> type) {
		Class<Object>[] types = new Class[]{type};
		return baseItem.getChildItemByClass(types,types);
	}

	/**
     * 将选中的定额合并到每组第一个选中的定额上
     */
    public void doCombine() {
    	if(combineList == null || combineList.isEmpty())
    		return;
    	List<Quota> fallEffectQuotas = new ArrayList<>();
    	for(QuotaCombineItem qItem : combineList) {
    		Quota quotaOwn = null;
    		if(qItem.isSelected()) {
    			quotaOwn = qItem.getQuota();
    			// Auto-sum is set on the target's references before any merge, so it also covers
    			// references the target already had.
    			if(switchToAutoSum) {
    				List<Quota> refQs = quotaOwn.getRefQuotas();
					if(refQs != null && !refQs.isEmpty()) {
						for(Quota refQ : refQs) {
							refQ.setAutoSum(true);
						}
					}
    			}
    		}
    		//--设置定额
    		if(qItem.subSize() > 0) {
    			for(BaseItem bItem : qItem.getChildren()) {
    				QuotaCombineItem qSubItem = (QuotaCombineItem) bItem;
    				if(!qSubItem.isSelected())
    					continue;
    				if(quotaOwn == null) {
    					quotaOwn = qSubItem.getQuota();
    					if(switchToAutoSum) {
	    					List<Quota> refQs = quotaOwn.getRefQuotas();
							if(refQs != null && !refQs.isEmpty()) {
								for(Quota refQ : refQs) {
									refQ.setAutoSum(true);
								}
							}
    					}
    				} else {
    					Quota second = qSubItem.getQuota();
    					// Same "+" joining as elsewhere: target "3" plus second "4" gives the
    					// quantity expression "3+4".
    					quotaOwn.setQty((StringUtil.null2String0(quotaOwn.getQtyExprStr())+"+"+StringUtil.null2String0(second.getQtyExprStr())));
    					List<Quota> refQs = second.getRefQuotas();
    					if(refQs != null && !refQs.isEmpty()) {
    						for(Quota refQ : refQs) {
    							if(!fallEffectQuotas.contains(refQ))
    								fallEffectQuotas.add(refQ);
    						}
    					}
    					// The merged quota is removed from its owner; its references were
    					// collected above, before the deletion.
    					if(second.getOwner() instanceof BaseItem)
    						((BaseItem) second.getOwner()).delete(second);
    				}
    			}
    		}
    		quotaOwn = null;
    	}
    	// Walked from the end; a reference is removed only if it is auto-sum and its main-quota
    	// list is now null or empty.
    	if(delUselessQuotas) {
    		for(int i = fallEffectQuotas.size() -1; i >= 0; i--) {
    			Quota refQ = fallEffectQuotas.get(i);
    			if(refQ.isAutoSum()
    					&& (refQ.getMainQuotas() == null || refQ.getMainQuotas().isEmpty())) {
    				if(refQ.getOwner() instanceof BaseItem)
    					((BaseItem) refQ.getOwner()).delete(refQ);
    			}
    		}
    	}
    	// Works whether the root is the Project itself or an item inside one.
    	Project project = root instanceof Project ? (Project)root : (Project)root.getRoot();
    	project.calc();
    }

	/**
	 * Groups are built separately for each SpecListing, and for each of its two containers, so
	 * quotas from different containers never share a group.
	 */
	public void buildCombineItem() {
		combineList.clear();
		List<BaseItem> specList = getBaseItems(root,SpecListing.class);
		if(specList == null || specList.isEmpty())
			return;
		for(BaseItem bItem : specList) {
			SpecListing spec = (SpecListing) bItem;
			// -----循环比对定额----
			List<BaseItem> qList = getQuotas(spec,ListingOwner.GRPLISTING);
			checkQuota(qList,SPEC_TYPE);
			qList = getQuotas(spec, ListingOwner.STEPCOST);
			checkQuota(qList,SPEC_TYPE);
		}
	}
	
	
	/**
	 * Scans one level: a Caption's related quotas, or otherwise the root's direct Quota children.
	 */
	public void buildCombineItemByUnitCost(String methodType) {
		combineList.clear();
		List<Quota> quotas = null;
		if(root instanceof Caption) {
			Caption caption = (Caption)root;
			quotas = caption.getRelatedQuotaChildren();
		}else {
			quotas = root.getChildrenByClass(Quota.class);
		}
		checkQuota(methodType,quotas);
	}
	
	/**
	 * Pairwise scan: each quota that is not yet grouped and passes needCheckCombine heads a group,
	 * and every later quota that can combine with it joins that group.
	 */
	private void checkQuota(String methodType, List<Quota> quotas) {
		if(quotas == null || quotas.isEmpty())
			return;
		Set<Integer> alreadyCheck = new HashSet<>();
		// The loop stops before the last index, because the last quota has nothing after it to
		// pair with.
		for(int i = 0; i < quotas.size() - 1; i++) {
			if(alreadyCheck.contains(i))
				continue;
			Quota first = quotas.get(i);
			QuotaCombineItem firstItem = null;
			if(!QuotaCombineValidate.needCheckCombine(first))
				continue;
			for(int j = i + 1; j < quotas.size(); j++) {
				Quota second = quotas.get(j);
				if(QuotaCombineValidate.needCheckCombine(second)
						&& canCombine(first, second, methodType)) {
					// The matched index is recorded so the outer loop does not start a new group
					// from it.
					alreadyCheck.add(j);
					// The head node is created only on the first match, so quotas with no partner
					// produce no group.
					if(firstItem == null) {
						firstItem = new QuotaCombineItem(first);
						combineList.add(firstItem);
						firstItem.setSelected(true);
						firstItem.expand(true);
					}
					QuotaCombineItem secondItem = new QuotaCombineItem(second);
					secondItem.setSelected(true);
					firstItem.add(secondItem);
				}
			}
		}
	}

	/**
	 * 检测可合并的定额并加入合并列表
	 */
	private void checkQuota(List<BaseItem> qList,String methodType) {
		if(qList == null || qList.isEmpty())
			return;
		Set<Integer> alreadyCheck = new HashSet<>();
		for(int i = 0; i < qList.size() - 1; i++) {
			if(alreadyCheck.contains(i))
				continue;
			Quota first = (Quota) qList.get(i);
			QuotaCombineItem firstItem = null;
			if(!QuotaCombineValidate.needCheckCombine(first))
				continue;
			for(int j = i + 1; j < qList.size(); j++) {
				Quota second = (Quota) qList.get(j);
				if(QuotaCombineValidate.needCheckCombine(second)
						&& canCombine(first, second, methodType)) {
					alreadyCheck.add(j);
					if(firstItem == null) {
						firstItem = new QuotaCombineItem(first);
						combineList.add(firstItem);
						firstItem.setSelected(true);
						firstItem.expand(true);
					}
					QuotaCombineItem secondItem = new QuotaCombineItem(second);
					secondItem.setSelected(true);
					firstItem.add(secondItem);
				}
			}
		}
	}
	
	private boolean canCombine(Quota first, Quota second,String methodType) {
		return QuotaCombineValidate.canCombineByListingCalc(first,second);
	}

	public CostItem getRoot() {
		return root;
	}

	public List<QuotaCombineItem> getCombineList() {
		return combineList;
	}

	public void setSwitchToAutoSum(boolean switchToAutoSum) {
		this.switchToAutoSum = switchToAutoSum;
	}

	public void setDelUselessQuotas(boolean delUselessQuotas) {
		this.delUselessQuotas = delUselessQuotas;
	}
}
