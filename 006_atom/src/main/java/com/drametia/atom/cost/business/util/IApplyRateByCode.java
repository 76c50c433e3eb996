/*
 * Contract for applying values, selected by a code string, to a spec listing, step cost, quota,
 * cost tab or template tab. Every method takes the CostQuota as context, the target and the code,
 * and returns nothing.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;

public interface IApplyRateByCode {

    void applySpecListingByCode(CostQuota costQuota, SpecListing specListing, String code);

    void applyStepCostByCode(CostQuota costQuota, StepCost stepCost, String code);

    void applyQuotaByCode(CostQuota costQuota, Quota quota, String code);

    void applyToCostTabByCode(CostQuota costQuota, CostItem costItem, CostTab costTab, String code);

    void applyToTemplateTabByCode(CostQuota costQuota, IFeeHolder feeHolder, CostTab costTab, String code);
}
