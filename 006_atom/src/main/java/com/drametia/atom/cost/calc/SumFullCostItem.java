/*
 * Totals full costs across several listings: listings and quotas are grouped by their owning
 * SpecListing. One FullCostItem is built and calculated per group, its results and new survey
 * items are merged into this item, and a building area is added up across groups.
 */
package com.drametia.atom.cost.calc;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 汇总工程全费用
 *
 */
public class SumFullCostItem extends CostItem{
	
	/**
	 * 费用统计信息
	 */
	private Survey survey;
	
	/**
	 * Sum of the areas found for every group whose root is a Project.
	 */
	private double area = 0;
	
	public SumFullCostItem(List<Listing> listings,List<Quota> quotas){
		Map<SpecListing, List<CostItem>> speclistings = getSpeclistingSet(listings,quotas);
		if (speclistings  == null || speclistings.isEmpty()){
			// With nothing to group, survey stays null and area stays 0.
			return;
		}
		this.survey = new Survey(this);
		Set<Map.Entry<SpecListing, List<CostItem>>> entrySet = speclistings.entrySet();
		for (Map.Entry<SpecListing, List<CostItem>> entry : entrySet){ 
			SpecListing speclisting = entry.getKey();
			FullCostItem fullCost = new FullCostItem(speclisting);
			List<CostItem> values = entry.getValue();
			for (CostItem costItem : values){
				// The items were grouped by their SpecListing, so they are fed to the template
				// built for that listing.
				fullCost.addCostItem(costItem);
			}
			IBaseItem root = speclisting.getRoot();
			// Groups whose root is not a Project are neither calculated nor merged, and they add
			// no area.
			if (root instanceof Project){
				Project project = (Project)root;
				fullCost.calc(project.getProjectParam());
				this.addToSurvey(fullCost.getCostSurvey());
				ValueSet resultValueSet = fullCost.getResultValueSet();
				if (resultValueSet != null){
					resultValueSet.addTo(this.getResultValueSet());
				}
				// For unit-cost projects the area comes from the enclosing UnitProject's survey;
				// otherwise it comes from the listing's own survey.
				if (project.isUnitCost() == true){
					UnitProject unitProject = speclisting.getOwnerByClass(UnitProject.class);
					if (unitProject != null){
						area += this.getSurveyArea(unitProject.getSurvey());
					}
				}else{
					area += getSurveyArea(speclisting.getSurvey());
				}
			}
		}
		// The merged survey is calculated only after every group has been added.
		this.survey.calcSurvey();
	}
	
	private double getSurveyArea(Survey survey){
		if (survey == null){
			return 0;
		}
		// Looks up "建筑面积" first and falls back to "总建筑面积"; if neither is present, the area counts
		// as 0.
		SurveyItem item = survey.getItemByName("建筑面积");
		if (item == null){
			item = survey.getItemByName("总建筑面积");
		}
		return item == null ? 0 : item.getFloatValue();
	}
	
	private void addToSurvey(Survey costSurvey){
		if (costSurvey == null){
			return;
		}
		List<SurveyItem> surveyItems = costSurvey.getSurveyItems();
		if (CollectionUtil.isEmpty(surveyItems)){
			return;
		}
		try{
			for (SurveyItem surveyItem : surveyItems){
				// Only names not yet present are cloned in, so the first group to supply a name
				// keeps it. A clone failure prints the trace and skips that group's remaining
				// items.
				SurveyItem item = this.survey.getItemByName(surveyItem.getName());
				if (item == null){
					this.survey.add(surveyItem.clone());
				}
			}
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
		}
	}
	
	private Map<SpecListing, List<CostItem>> getSpeclistingSet(List<Listing> listings,List<Quota> quotas){
		// A HashMap is used, so groups are processed in no fixed order. Within a group, listings
		// come before quotas.
		Map<SpecListing, List<CostItem>> speclistings = new HashMap<SpecListing, List<CostItem>>();
		if (CollectionUtil.isEmpty(listings) == false){
			for (Listing listing : listings){
				addCostItem(speclistings, listing);
			}
		}
		
		if (CollectionUtil.isEmpty(quotas) == false){
			for (Quota quota : quotas){
				addCostItem(speclistings, quota);
			}
		}else{
			return speclistings;
		}
		return speclistings;
	}
	
	private void addCostItem(Map<SpecListing, List<CostItem>> speclistings,CostItem costItem){
		// Items with the same SpecListing owner share one list, which is created on first use.
		SpecListing speclisting = costItem.getOwnerByClass(SpecListing.class);
		List<CostItem> costItems = speclistings.get(speclisting);
		if (costItems == null){
			costItems = new ArrayList<CostItem>();
			speclistings.put(speclisting, costItems);
		}
		costItems.add(costItem);
	}

	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	public double getArea() {
		return area;
	}

}
