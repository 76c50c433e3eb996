/*
 * Resolves the cost table for a component quota. The table is either the quota's own independent
 * table or a template table that lives on the related spec listing. The spec listing is found by
 * starting at the quota's owning Material and walking its observer list. Each Content owner there
 * leads up to a Quota's SpecListing, or recursively into another Material. Before a template table
 * is returned, its item rates are filled from the listing's rate table, falling back to the
 * listing's "ComponentQuota" rule list, and rates taken from rules are written back to the rate
 * table. getCostTab, decideCostTab and getQuotaCostTabName return null for a null quota.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParamStore;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.fee.IRateTable;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class ComponentQuotaCostTabService {
	
	/**
	 * Returns the template table itself rather than a copy, so setItemRate overwrites its rates in
	 * place. Returns null when the quota is template-based but no spec listing is found.
	 */
	public static CostTab getCostTab(ComponentQuota quota){
		CostTab costTab = null;
		if(quota == null) return costTab;
		if(quota.isTemplateTab()){
			costTab = getTemplateCostTab(quota);
		}
		else{
			costTab = quota.getIndependCostTab();
		}
		return costTab;
	}
	
	/**
	 * Unlike getCostTab, a template table is copied into a new FlatCostTab, owned by this quota
	 * and calculated for it, so the results sit on the copy.
	 */
	public static CostTab decideCostTab(ComponentQuota quota){
		CostTab costTab = null;
		if(quota == null) return costTab;
		if(quota.isTemplateTab()){
			costTab = getTemplateCostTab(quota);
			if( costTab != null){
				CostTab cloneTab = new FlatCostTab(); 
				cloneTab.assign(costTab);
				cloneTab.setOwner(quota);
				IBaseItem root = quota.getRoot();
				// Project parameters are passed only when the root item stores them; otherwise
				// calc gets null.
				if(root instanceof IProjectParamStore){
					cloneTab.calc(quota, ((IProjectParamStore)root).getProjectParam());
				}
				else{
					cloneTab.calc(quota, null);
				}
				costTab = cloneTab;
			}
		}
		else{
			costTab = quota.getIndependCostTab();
		}
		return costTab;
	}
	
	/**
	 * Rates are not applied because only the name is needed; the non-template branch reads
	 * getCostTab rather than getIndependCostTab.
	 */
	public static String getQuotaCostTabName(ComponentQuota quota){
		if(quota == null) return null;
		CostTab costTab = null;
		if(quota.isTemplateTab()){
			costTab = getTemplateCostTab(quota,false);
		}
		else{
			costTab = quota.getCostTab();
		}
		if(costTab != null){
			return costTab.getName();
		}
		return null;
	}
	
	public static SpecListing getRelatedSpecListing(ComponentQuota quota){
		// Returns null when the quota has no owning Material; a null quota is not accepted here.
		Material mate = quota.getOwnerByClass(Material.class);
		if(mate == null) return null;
		List<IMessage> observerList = mate.getObserverList();
		return getSpeclisting(observerList);
	}
	
	public static Project getRelatedProject(ComponentQuota quota){
		SpecListing speclisting = getRelatedSpecListing(quota);
		if(speclisting == null) return null;
		IBaseItem root = speclisting.getRoot();
		// Null unless the listing's root is a Project.
		if(root instanceof Project) return (Project)root;
		return null;
	}
	
	/**
	 * Returns at the first Content whose owner is a Quota or a Material, even if that branch
	 * yields null. Other observers, and Contents with other owners, are skipped.
	 */
	private static  SpecListing getSpeclisting(List<IMessage> observerList){
		if(CollectionUtil.isEmpty(observerList)) return null;
		for(IMessage iMessage : observerList){
			if(iMessage instanceof Content){
				Content content = (Content)iMessage;
				IBaseItem owner = content.getOwner();
				if(owner instanceof Quota){
					Quota quota = (Quota)owner;
					return quota.getOwnerByClass(SpecListing.class);
				}
				else if(owner instanceof Material){
					Material material = (Material)owner;
					List<IMessage> observers = material.getObserverList();
					return getSpeclisting(observers);
				}
			}
		}
		return null;
	}

	
	/**
	 * With applyRate false, setItemRate is skipped and the listing's table keeps its current
	 * rates.
	 */
	private static CostTab getTemplateCostTab(ComponentQuota quota, boolean applyRate){
		CostTab costTab = null;
		SpecListing specListing = getRelatedSpecListing(quota);
		if(specListing!= null){
			costTab = specListing.getComponentCostTab();
			if(applyRate && costTab != null) setItemRate(costTab, quota, specListing);
		}
		return costTab;
	}
	
	private static CostTab getTemplateCostTab(ComponentQuota quota){
		return getTemplateCostTab(quota, true);
	}

	
	
	/**
	 * 按工料机子目condSet设置表格里各个费率的费率值
	 */
	private static void setItemRate(CostTab costTab, ComponentQuota quota, SpecListing specListing) {
		// For each CalcCostItem the rate comes first from the rate table by code, then from the
		// listing's rule for that code, and last from the default rate or zero. Other child types
		// are left alone, and an empty table does nothing.
		if(costTab.subSize() > 0){
			StringBuilder sb = new StringBuilder();
			String condValue = sb.toString();
			List<BaseItem> items = costTab.getChildren();
			RuleList ruleList = specListing.getRuleList("ComponentQuota");
			IRateTable rateTable = specListing.getRateTable();
			CondSet condSet = new CondSet("","");		//没有实现按工料机子目和项目属性条件赋值
			for(BaseItem bItem : items){
				if(bItem instanceof CalcCostItem){
					CalcCostItem cItem = ((CalcCostItem)bItem);
					String rateStr = rateTable.getRate(cItem.getCode(), condValue);
					if(rateStr != null){
						calcCostItemSetRate(cItem,rateStr);
					}
					else{
						// With no rule list, or no rule for this code, the item's default rate is
						// used and nothing is cached.
						if(ruleList == null){
							cItem.setRate(cItem.getDefaultRate());
							continue;
						}
						int idx = ruleList.indexOf(cItem.getCode());
						if(idx == -1){
							cItem.setRate(cItem.getDefaultRate());
							continue;
						}
						rateStr = ruleList.getItem(idx).getConclusion(condSet);
						if(rateStr != null && !"".equals(rateStr)){
							calcCostItemSetRate(cItem,rateStr);
							// Caches the rule result in the rate table, so the next lookup for
							// this code succeeds at the first step.
							rateTable.setRate(cItem.getCode(),condValue,rateStr);
						}
						else{
							cItem.setRate(0.0);								//规则没有给出结论的费率项默认为0
						}
					}
				}
			}
		}
	}
	
	/**
	 * A numeric string sets the rate directly. Any other string is registered as a rate expression
	 * on the item's owning table and evaluated there; it is dropped if the item has no owning
	 * table.
	 */
	private static void calcCostItemSetRate(CalcCostItem cItem, String rateString) {
		try{
			double dTemp = Double.valueOf(rateString);
			cItem.setRate(dTemp);
		}
		catch(NumberFormatException e){
			CostTab ct = cItem.getOwnerCostTab();
			if(ct != null){
				if(!"".equals(rateString)){
					ct.addRateExpr(cItem.getCode(),rateString);
					ct.calcRateExpr(false);
				}
			}
		}
	}
}
