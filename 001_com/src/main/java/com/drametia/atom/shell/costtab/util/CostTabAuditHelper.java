/*
 * Finds the QuotaCostTabAudit that belongs to a Quota and looks up per-code calc item audits in
 * it. A helper is built either from a calc cost item, whose owner's owner is taken as the quota,
 * or straight from a quota. The quota's audit is built through CostAuditManager the first time it
 * is needed and reused after that.
 */
package com.drametia.atom.shell.costtab.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.QuotaCostTabAudit;
import com.drametia.atom.cost.business.listing.Quota;

public class CostTabAuditHelper {
    private CalcCostItem costItem;
    private Quota        quota;

    public CostTabAuditHelper(CalcCostItem costItem) {
        super();
        this.costItem = costItem;
        // If the grandparent owner is not a Quota, the quota field is left null.
        IBaseItem owner = costItem.getOwner().getOwner();
        if (owner instanceof Quota) {
            this.quota = (Quota) owner;
        }
    }

    public CostTabAuditHelper(Quota quota) {
        super();
        this.quota = quota;
    }

    public QuotaCostTabAudit getTabAudit() {
        // The audit is built only when absent, so the first lookup creates it and later ones reuse
        // the stored audit.
        if (quota.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(quota, false);
        }
        if (quota.getAudit() instanceof QuotaAudit) {
            QuotaAudit audit = (QuotaAudit) quota.getAudit();
            return audit.getTabAudit();
        }
        return null;
    }

    /**
     * Uses the code of the item given to the constructor, so it only applies to helpers built from
     * a cost item.
     */
    public NormalCalcCostItemAudit getQuotaCalcAuditItem() {
        return getQuotaCalcAuditItem(costItem.getCode());
    }

    public NormalCalcCostItemAudit getQuotaCalcAuditItemWithoutNew() {
        return getQuotaCalcAuditItemWithoutNew(costItem.getCode());
    }

    /**
     * Works as get-or-create: a missing entry for the code is created empty and stored, so
     * repeated calls with one code return the same object. It returns null only when the quota's
     * audit is not a QuotaAudit.
     */
    public NormalCalcCostItemAudit getQuotaCalcAuditItem(String code) {
        QuotaCostTabAudit tabAudit = getTabAudit();
        if (tabAudit == null) {
            return null;
        }
        NormalCalcCostItemAudit cAudit = getTabAudit().getAudit(code);
        if (cAudit == null) {
            cAudit = new NormalCalcCostItemAudit();
            tabAudit.putAudit(code, cAudit);
        }
        return cAudit;
    }

    /**
     * Lookup-only counterpart that never adds an entry.
     */
    public NormalCalcCostItemAudit getQuotaCalcAuditItemWithoutNew(String code) {
        QuotaCostTabAudit tabAudit = getTabAudit();
        return tabAudit == null ? null : tabAudit.getAudit(code);
    }

}
