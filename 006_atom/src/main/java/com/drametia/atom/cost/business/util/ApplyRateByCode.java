/*
 * Applies the fee rules for one code to cost tables of spec listings, step costs, quotas and
 * template tables by handing a rule list, a filled CondSet and a table to
 * CostQuota.applyRuleToCostTabItem. Rules come from the holder's "Quota", "StepCost" and "QT"
 * lists: spec listings and template tables merge all three into one list, quotas apply the three
 * lists of their IFeeHolder owner one after another, and step costs use only the "StepCost" list
 * of an owning SpecListing.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;

import java.util.List;

public class ApplyRateByCode implements IApplyRateByCode {

	@Override
	public void applySpecListingByCode(CostQuota costQuota, SpecListing item, String code) {
		CondSet cs = new CondSet("","");
		List<CostTab> costTabs = item.getCostTabList();
		RuleList allRule = new RuleList();
		// Merged in the order Quota, StepCost, QT into a fresh list.
		allRule.mergeRule(item.getRuleList("Quota"),false).mergeRule(item.getRuleList("StepCost"),false).mergeRule(item.getRuleList("QT"),false);
		if(costTabs != null){
			// Conditions are gathered only when tables exist, and the same set and rules serve
			// every table.
			item.getAllCondSet(cs);
				for(CostTab costTab :costTabs){			
				costQuota.applyRuleToCostTabItem(allRule,cs,costTab , code);
				}
			}else{
			return; 
		}
		
	}

	@Override
	public void applyStepCostByCode(CostQuota costQuota, StepCost item, String code) {
		IBaseItem owner = item.getOwner();
		// A step cost not owned by a SpecListing is left unchanged.
		if(owner instanceof SpecListing) {
			SpecListing specListing = (SpecListing)owner;
			CondSet cs = new CondSet("","");
			item.getAllCondSet(cs);
			costQuota.applyRuleToCostTabItem(specListing.getRuleList("StepCost"), cs, item.getCostTab(), code);
		}	
	}

	@Override
	public void applyQuotaByCode(CostQuota costQuota, Quota item, String code) {
		// Quotas whose table is a template are skipped here.
		if(item.isTemplateTab()){
			return;
		}
		CostTab ct = item.getCostTab();
		CondSet cs = new CondSet(null, null);
		item.getAllCondSet(cs);
		BaseItem ownItem = item.getOwnerItemByClass(IFeeHolder.class);
		// Without an IFeeHolder owner nothing is applied.
		if (ownItem != null) {
			IFeeHolder ownFeeHolder = (IFeeHolder)ownItem;
			RuleList ruleList = ownFeeHolder.getRuleList("Quota");
			costQuota.applyRuleToCostTabItem(ruleList,cs,ct, code);
			ruleList = ownFeeHolder.getRuleList("StepCost");
			costQuota.applyRuleToCostTabItem(ruleList,cs,ct, code);
			ruleList = ownFeeHolder.getRuleList("QT");
			costQuota.applyRuleToCostTabItem(ruleList,cs,ct, code);
		}		
		
	}

	@Override
	public void applyToCostTabByCode(CostQuota costQuota, CostItem item, CostTab costTab, String code) {
		// A Quota uses its own table and ignores the costTab argument; items of other types are
		// ignored.
		if(item instanceof Quota){
			applyQuotaByCode(costQuota, (Quota)item, code);

		}else if(item instanceof SpecListing){
			CondSet cs = new CondSet("","");
			item.getAllCondSet(cs);
			SpecListing spec = (SpecListing)item;
			RuleList allRule = new RuleList();
			allRule.mergeRule(spec.getRuleList("Quota"),false).mergeRule(spec.getRuleList("StepCost"),false).mergeRule(spec.getRuleList("QT"),false);
			costQuota.applyRuleToCostTabItem(allRule,cs,costTab , code);

		}else if(item instanceof StepCost){
			IBaseItem owner = item.getOwner();
			if (owner instanceof SpecListing) {
				SpecListing specListing = (SpecListing)owner;
				CondSet cs = new CondSet("","");
				item.getAllCondSet(cs);
				costQuota.applyRuleToCostTabItem(specListing.getRuleList("StepCost"), cs, costTab, code);		
			}					
		}
	}

	@Override
	public void applyToTemplateTabByCode(CostQuota costQuota, IFeeHolder item, CostTab costTab, String code) {
		// A null item or table does nothing.
		if (item == null || costTab == null) {
			return;
		}
		// The table's owner is set to the item only while rules run and only if it had none, then
		// restored; a null owner is restored to null.
		IBaseItem oldOwner = costTab.getOwner();	
		CondSet cs = new CondSet("","");
		if (item instanceof CostItem) {
			((CostItem)item).getAllCondSet(cs);
			if (oldOwner == null) {
				costTab.setOwner((CostItem)item);
			}
		}
		RuleList allRule = new RuleList();

		allRule.mergeRule(item.getRuleList("Quota"),false).mergeRule(item.getRuleList("StepCost"),false).mergeRule(item.getRuleList("QT"),false);

		costQuota.applyRuleToCostTabItem(allRule, cs, costTab, code);
		costTab.setOwner(oldOwner);
	}

}
