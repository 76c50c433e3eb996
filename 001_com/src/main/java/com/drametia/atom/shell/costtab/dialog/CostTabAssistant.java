/*
 * Attaches a cost table to a spec listing, or to the listing's "CS" script object when the table's
 * code is "StepCost". It then applies rates from the project's cost quota through the rate-apply
 * dealer and recalculates the whole project. The listing's root must be a Project, and for
 * step-cost tables the "CS" object must be a StepCost.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.RateApplyDealer;

public class CostTabAssistant {
	public static void applySpecListing(final SpecListing specListing, final CostTab costTab, final boolean isRemainUserRate) {
		// The table's owner is reset to null before the table is assigned below.
		costTab.setOwner(null);
		
		final Project project = (Project) specListing.getRoot();
		final CostQuota costQuota = project.getCostQuota();
		CostItem costItem = specListing;
		if ("StepCost".equals(costTab.getCode())) {
			final IScript isc = specListing.getObjectByName("CS");
			costItem =  (StepCost) isc;
			((StepCost) isc).setCostTab(costTab);
		}
		else {
			specListing.setCostTab(costTab);
		}
		
		// Rates are applied only after the table is attached; the notification and the full
		// project recalculation follow. isRemainUserRate is passed through unchanged.
		RateApplyDealer.getRateApply().applyToCostTab(costQuota, costItem, costTab, isRemainUserRate);
		costTab.calcAuditNotify(costTab, IMessage.MsgType.UPMSG_TYPE);
		project.calc();
	}
}
