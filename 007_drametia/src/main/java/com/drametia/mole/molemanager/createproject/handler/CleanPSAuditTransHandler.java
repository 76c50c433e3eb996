/*
 * Clears audit codes from the item types listed in canProc. The same audit cleanup runs once for
 * each prefix given at construction, and the Project root also gets "AT" cleared.
 */
package com.drametia.mole.molemanager.createproject.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.mole.molemanager.DefaultPSServiceImpl;

import java.util.List;

/**
 * <B>Class</B> CleanPSAuditTransHandler
 * <p>
 * 说明：去除补充项核对码
 */
public class CleanPSAuditTransHandler extends AbsBaseItemTransHandler {

	/**
	 * This is the list of audit keys passed to cleanAudit for every accepted item. An empty list
	 * means only the Project's "AT" cleanup happens.
	 */
	private List<String> auditPrefixs;

	public CleanPSAuditTransHandler(List<String> auditPrefixs) {
		this.auditPrefixs = auditPrefixs;
	}

	@Override
	protected boolean canProc(BaseItem item) {
		// The handler accepts an item only when it is one of these eleven project-structure,
		// listing, quota or cost classes.
		if (!(item instanceof Project) && !(item instanceof SubProject) && !(item instanceof UnitProject)
				&& !(item instanceof SpecListing) && !(item instanceof GrpListing) && !(item instanceof StepCost) && !(item instanceof Caption)
				&& !(item instanceof Listing) && !(item instanceof Quota) && !(item instanceof CostTab) && !(item instanceof CalcCostItem)) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean doHandler(BaseItem item) {
		for(String auditKey : auditPrefixs){
			// A new service instance is created for each call, so no state is carried between
			// keys.
			new DefaultPSServiceImpl().cleanAudit(item, auditKey);
		}
		if(item instanceof Project){
			// "AT" is cleared in addition to the configured prefixes, and only on the Project
			// root.
			new DefaultPSServiceImpl().cleanAudit(item, "AT");
		}
		return true;
	}

}
