/*
 * Contract for applying values from a CostQuota to spec listings, step costs, quotas, component
 * quotas and cost tabs. Each method takes the target and a recursive flag and returns nothing.
 * Cost tabs come in two forms: one paired with the CostItem that owns it, the other paired with an
 * IFeeHolder, for template and component tabs.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;

public interface IRateApply {

    void applySpecListing(CostQuota costQuota, SpecListing specListing, boolean recursive);

    void applyStepCost(CostQuota costQuota, StepCost stepCost, boolean recursive);

    void applyQuota(CostQuota costQuota, Quota quota, boolean recursive);

    void applyToCostTab(CostQuota costQuota, CostItem costItem, CostTab costTab, boolean recursive);

    void applyToTemplateCostTab(CostQuota costQuota, IFeeHolder feeHolder, CostTab costTab, boolean recursive);

    void applyComponentQuota(CostQuota costQuota, ComponentQuota componentQuota, boolean recursive);

    void applyToComponentCostTab(CostQuota costQuota, IFeeHolder componentQuota, CostTab costTab, boolean recursive);
}
