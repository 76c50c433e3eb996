/*
 * Applies fee-rate rules from a CostQuota to the cost tables of quotas, spec listings, step costs,
 * component quotas and template tables. Each method builds a CondSet from the item's conditions
 * and picks one or more named rule lists ("Quota", "StepCost", "QT", "ComponentQuota") from the
 * item or an owner. It takes the project parameters from the root when that root is a Project and
 * passes everything to CostQuota.applyRuleToCostTab. applyToCostTab chooses a branch by the item's
 * runtime type and, for a Quota, delegates to applyQuota.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.ComponentQuotaCostTabService;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.fee.IFeeRateExtend;

import java.util.List;

public class DefaultRateApply implements IRateApply {
	@Override
	public void applyQuota(CostQuota costQuota, Quota item, boolean remainUserRate) {
		//不允许的设置数量无条件关联模板表
		if(item.isTemplateTab()){
			return;
		}
		// The project parameters are passed only when the tree root is a Project; under any other
		// root, null is handed to applyRuleToCostTab.
		IBaseItem root = item.getRoot();
		IProjectParam param = null;
		if(root instanceof Project){
			param = ((Project)root).getProjectParam();
		}
		CostTab ct = item.getCostTab();
		//TODO 在明细表位置进行明细表条件判断，设置条件集
		CondSet cs = new CondSet(null, null);
		item.getAllCondSet(cs);
		//根据父亲是否带了IFeeHolder接口来区分表示是一般物料还是分包物料
		BaseItem ownItem = item.getOwnerItemByClass(IFeeHolder.class);
		// With no IFeeHolder ancestor, no rule is applied. Otherwise the three lists are applied
		// one after another as separate passes over the same table, in the order Quota, StepCost,
		// QT, and are not merged.
		if(ownItem != null){
			IFeeHolder ownFeeHolder = (IFeeHolder) ownItem;
			//只进行多条规则匹配
			RuleList ruleList = ownFeeHolder.getRuleList("Quota");
			costQuota.applyRuleToCostTab(ruleList,cs,ct, remainUserRate, param);
			ruleList = ownFeeHolder.getRuleList("StepCost");
			costQuota.applyRuleToCostTab(ruleList,cs,ct, remainUserRate, param);
			ruleList = ownFeeHolder.getRuleList("QT");
			costQuota.applyRuleToCostTab(ruleList,cs,ct, remainUserRate, param);
		}
	}

	@Override
	public void applySpecListing(CostQuota costQuota, SpecListing item, boolean remainUserRate) {
		CondSet cs = new CondSet("","");
		List<CostTab> costTabs = item.getCostTabList();
		IBaseItem root = item.getRoot();
		IProjectParam param = null;
		if(root instanceof Project){
			param = ((Project)root).getProjectParam();
		}
		// mergeRule returns the list it was called on, so the chain gathers all three rule kinds
		// into one list that is applied once per table.
		RuleList allRule = new RuleList();
		allRule.mergeRule(item.getRuleList("Quota"),false)
			   .mergeRule(item.getRuleList("StepCost"),false)
			   .mergeRule(item.getRuleList("QT"),false);
		// A null table list skips the rule pass and also the fee-rate extension below.
		if(costTabs != null){
			// TODO 是否需要按照明细表的条件卡添加条件集？
			item.getAllCondSet(cs);
			for(CostTab costTab : costTabs){
				costQuota.applyRuleToCostTab(allRule,cs,costTab, remainUserRate, param);
			}
			// The extension runs only when the root is a Project whose SHOW_FOUR_LBF parameter is
			// true and a IFeeRateExtend service can be created; otherwise the method returns after
			// the rule pass.
			if (!(root instanceof Project) || !((Project)root).getProjectParam().getBoolParam("SHOW_FOUR_LBF", false)) return;
			IFeeRateExtend service = ServiceFactory.createService(IFeeRateExtend.class);
			if(service == null) return;
			service.dealToSpecListing(costQuota.getName(), item, remainUserRate);
		}
	}

	@Override
	public void applyStepCost(CostQuota costQuota, StepCost item, boolean remainUserRate) {
		IBaseItem owner = item.getOwner();
		IBaseItem root = item.getRoot();
		IProjectParam param = null;
		if(root instanceof Project){
			param = ((Project)root).getProjectParam();
		}
		// A step cost gets rules only when its direct owner is a SpecListing, and then only that
		// listing's "StepCost" list is applied to the step cost's own table.
		if(owner instanceof SpecListing){
			SpecListing specListing = (SpecListing) owner;
			CondSet cs =  new CondSet("","");
			item.getAllCondSet(cs);
			costQuota.applyRuleToCostTab(specListing.getRuleList("StepCost"),cs,item.getCostTab(), remainUserRate, param);
		}
	}

	@Override
	public void applyToCostTab(CostQuota costQuota, CostItem item,CostTab costTab, boolean remainUserRate) {
		//记住不能通用获取的父级的规则列表，因为那样不能定位到模板表
		IBaseItem root = item.getRoot();
		IProjectParam param = null;
		if(root instanceof Project){
			param = ((Project)root).getProjectParam();
		}
		// In the Quota branch the costTab argument is not used: applyQuota works on the quota's
		// own table. Items of any type other than Quota, SpecListing or StepCost are left
		// untouched.
		if(item instanceof Quota){
			applyQuota(costQuota, (Quota)item, remainUserRate);
		}else if(item instanceof SpecListing){
			//TODO 在明细表位置进行明细表条件判断，设置条件集
			CondSet cs = new CondSet("","");
			item.getAllCondSet(cs);
			SpecListing spec = (SpecListing) item;
			RuleList allRule = new RuleList();
			allRule.mergeRule(spec.getRuleList("Quota"),false)
				   .mergeRule(spec.getRuleList("StepCost"),false)
				   .mergeRule(spec.getRuleList("QT"),false);
			costQuota.applyRuleToCostTab(allRule,cs,costTab, remainUserRate, param);
			// Unlike applySpecListing, this branch calls the extension's single-table method for
			// the given costTab.
			if(root instanceof Project && ((Project)root).getProjectParam().getBoolParam("SHOW_FOUR_LBF", false)){
				IFeeRateExtend service = ServiceFactory.createService(IFeeRateExtend.class);
				if(service == null) return;
				service.dealToSingleCostTabNotCalc(costQuota.getName(), costTab, remainUserRate);
			}
		}else if(item instanceof StepCost){
			// Same rule choice as applyStepCost, but it is applied to the costTab passed in
			// instead of the step cost's own table.
			IBaseItem owner = item.getOwner();
			if(owner instanceof SpecListing){
				SpecListing specListing = (SpecListing) owner;
				CondSet cs =  new CondSet("","");
				item.getAllCondSet(cs);
				costQuota.applyRuleToCostTab(specListing.getRuleList("StepCost"),cs,costTab, remainUserRate, param);
			}
		}
	}

	@Override
	public void applyToTemplateCostTab(CostQuota costQuota, IFeeHolder item,
			CostTab costTab, boolean remainUserRate) {
		if(item == null || costTab == null){
			return ;
		}
		IProjectParam param = null;
		// An ownerless table is given the item as its owner only for the duration of the rule
		// pass, so the conditions and rules can be resolved against that item.
		IBaseItem oldOwner = costTab.getOwner();
		CondSet cs = new CondSet("","");
		if(item instanceof CostItem){
			((CostItem)item).getAllCondSet(cs);
			if(oldOwner == null){
				costTab.setOwner((CostItem)item);
			}
		}
		RuleList allRule = new RuleList();
		allRule.mergeRule(item.getRuleList("Quota"),false)
			   .mergeRule(item.getRuleList("StepCost"),false)
			   .mergeRule(item.getRuleList("QT"),false);
		costQuota.applyRuleToCostTab(allRule,cs,costTab, remainUserRate, param);
		// The earlier owner is restored, which is null when the table had none, and the project
		// parameter stays null throughout.
		costTab.setOwner(oldOwner);
	}

	@Override
	public void applyComponentQuota(CostQuota costQuota,
			ComponentQuota item, boolean remainUserRate) {
		if(item.isTemplateTab()){
			return;
		}
		// The rules come from the spec listing related to the component quota, not from the
		// quota's own ancestors; with no related listing nothing is applied.
		SpecListing speclisting = ComponentQuotaCostTabService.getRelatedSpecListing(item);
		if (speclisting == null) {
			return;
		}
		IBaseItem root = speclisting.getRoot();
		IProjectParam param = null;
		if (root instanceof Project) {
			param = ((Project) root).getProjectParam();
		}
		CostTab ct = item.getCostTab();
		CondSet cs = new CondSet(null, null);
		item.getAllCondSet(cs);
		RuleList ruleList = speclisting.getRuleList("ComponentQuota");
		costQuota.applyRuleToCostTab(ruleList, cs, ct, remainUserRate, param);
	}

    @Override
    public void applyToComponentCostTab(CostQuota costQuota, IFeeHolder item, CostTab costTab, boolean remainUserRate) {
        if(item == null || costTab == null){
            return ;
        }
        CondSet cs = new CondSet("","");
        if(item instanceof CostItem){
            ((CostItem)item).getAllCondSet(cs);
        }
        // Only the item's "ComponentQuota" list is used here, with no project parameters.
        RuleList allRule = item.getRuleList("ComponentQuota");
        costQuota.applyRuleToCostTab(allRule,cs,costTab, remainUserRate, null);
    }

}
