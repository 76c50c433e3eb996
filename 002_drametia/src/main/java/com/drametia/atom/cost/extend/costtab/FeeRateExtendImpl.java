/*
 * Implements IFeeRateExtend as a thin adapter: the two rate calls go to the shared
 * CostTabExtendHandle, and the four JZGRSMZCSF calls go to static methods of CalcJZGRSMZCSFManage,
 * whose results are returned unchanged.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.fee.IFeeRateExtend;

public class FeeRateExtendImpl implements IFeeRateExtend {

	/**
	 * Maps to applySpecListingRate, so only fee rates are applied to each tab of the listing; the
	 * third argument is remainUserRate, not an undo flag.
	 */
	@Override
	public void dealToSpecListing(String costQuotaName, SpecListing spec,
			boolean remainUserRate) {
		CostTabExtendHandle.getInstance().applySpecListingRate(costQuotaName, spec, remainUserRate);
	}
	
	@Override
	public void dealToSingleCostTabNotCalc(String costQuotaName, CostTab costTab, boolean remainUserRate) {
		CostTabExtendHandle.getInstance().applySingleCostTabRateNotCalc(costQuotaName, costTab, remainUserRate);
	}

	@Override
	public double calcJZGRSMZCSJSTotal(Project project) {
		return CalcJZGRSMZCSFManage.calcJZGRSMZCSJSTotal(project);
	}

	@Override
	public double applyJZGRSMZCSFRate(Project project, double total) {
		return CalcJZGRSMZCSFManage.applyJZGRSMZCSFRate(project, total);
		}

	@Override
	public boolean canCalcJZGRSMZCSF(SpecListing specListing) {
		return CalcJZGRSMZCSFManage.canCalcJZGRSMZCSF(specListing);
	}

	@Override
	public void applyRateToJZGRSMZCSF(SpecListing specListing, double rate) {
		CalcJZGRSMZCSFManage.applyRateToJZGRSMZCSF(specListing, rate);
	}
}
