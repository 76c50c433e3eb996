/*
 * Sends a cost-tree item to the progress-settlement service so that it moves into the audit state
 * named by the key given at construction. canProc accepts only a fixed set of project, listing,
 * cost-table, calculated-cost and material item types. doHandler passes each accepted item,
 * together with the stored key, to the service's trans2Audit.
 */
package com.drametia.atom.shell.ui.action.ps;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;

/**
 * 审核状态转换
 */
public class AuditTransHandler extends AbsBaseItemTransHandler
{

    /**
     * Fixed for the handler's lifetime, so every item this instance handles goes to the same audit
     * state.
     */
    private String auditKey;

    public AuditTransHandler(String auditKey)
    {
        this.auditKey = auditKey;
    }

    @Override
    protected boolean canProc(BaseItem item)
    {
        // Because the test uses instanceof, subclasses of these types also pass. Any other
        // BaseItem is rejected, and so is null.
        if (item instanceof Project || item instanceof SubProject
                || item instanceof UnitProject || item instanceof SpecListing
                || item instanceof GrpListing
                || item instanceof StepCost || item instanceof Caption
                || item instanceof Listing || item instanceof Quota
                || item instanceof CostTab
                || item instanceof CalcCostItem
                || item instanceof Material)
        {
            return true;
        }
        return false;
    }

    @Override
    protected boolean doHandler(BaseItem item)
    {
        // The service is looked up on every call. When none is available, the item is skipped but
        // true is still returned, so the caller cannot tell a skipped transfer from a completed
        // one.
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        if (service != null)
        {
            service.trans2Audit(item, auditKey);
        }
        return true;
    }
}
