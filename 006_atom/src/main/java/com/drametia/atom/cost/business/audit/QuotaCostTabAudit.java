/*
 * Keeps one NormalCalcCostItemAudit per child of a cost table, keyed by the child's code.
 * assignAuditData rebuilds this map from a CostTab's children. syncAuditData later attaches the
 * stored audits to the children of a tab whose codes match. clone and assign copy the map entry by
 * entry, cloning each audit, and getTotalDiff compares the tab's total with the audit total kept
 * by the base class.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QuotaCostTabAudit extends BaseAudit {

    /**
     * Shared by every method here; a later put with an existing code replaces the earlier audit.
     */
    private Map<String, NormalCalcCostItemAudit> auditMap = new HashMap<>();

    public QuotaCostTabAudit() {

    }

    /**
     * A null code or audit is ignored, so a child without a code gets no entry.
     */
    public void putAudit(String code, NormalCalcCostItemAudit audit) {
        if (code == null || audit == null) {
            return;
        }
        auditMap.put(code, audit);
    }

    public NormalCalcCostItemAudit getAudit(String code) {
        if (code != null) {
            return auditMap.get(code);
        } else {
            return null;
        }
    }

    @Override
    public double getTotalDiff(CostItem auditItem) {
        // Example: a tab total of 1200 against an audit total of 1000 gives 200; any other item
        // type gives 0.
        if (auditItem instanceof CostTab) {
            return ((CostTab) (auditItem)).getTotal() - getAuditTotal();
        } else {
            return 0;
        }
    }

    @Override
    public void assignAuditData(CostItem auditItem) {
        super.assignAuditData(auditItem);
        if (auditItem instanceof CostTab) {
            if (auditMap == null) {
                auditMap = new HashMap<>();
            }
            // Cleared before the empty check, so an empty tab leaves no audits from an earlier
            // call.
            auditMap.clear();
            CostTab costTab = (CostTab) auditItem;
            if (costTab.subSize() == 0) {
                return;
            }
            for (BaseItem bItem : costTab.getChildren()) {
                // Each child must be a CalcCostItem, or the cast throws ClassCastException.
                CalcCostItem calcItem = (CalcCostItem) bItem;
                NormalCalcCostItemAudit calcAudit = new NormalCalcCostItemAudit();
                calcAudit.assignAuditData(calcItem);
                putAudit(calcItem.getCode(), calcAudit);
            }
        } else {
            return;
        }
    }

    /**
     * Returns the codes of the children that received an audit; a null or empty tab, or codes with
     * no stored audit, add nothing.
     */
    public Set<String> syncAuditData(CostTab costTab) {
        Set<String> items = new HashSet<>();
        if (costTab == null || CollectionUtil.isEmpty(costTab.getChildren())) {
            return items;
        }
        for (BaseItem bItem : costTab.getChildren()) {
            CalcCostItem calcItem = (CalcCostItem) bItem;
            NormalCalcCostItemAudit calcAudit = getAudit(calcItem.getCode());
            if (calcAudit != null) {
                calcItem.setAudit(calcAudit);
                items.add(calcItem.getCode());
            }
        }
        return items;
    }

    @Override
    public QuotaCostTabAudit clone() throws CloneNotSupportedException {
        QuotaCostTabAudit costTabAudit = (QuotaCostTabAudit) super.clone();
        if (this.auditMap != null) {
            // The clone gets its own map filled with clones of each audit rather than sharing this
            // map.
            costTabAudit.auditMap = new HashMap<>();
            if (this.auditMap.isEmpty()) {
                return costTabAudit;
            }
            for (Map.Entry<String, NormalCalcCostItemAudit> entry : this.auditMap.entrySet()) {
                costTabAudit.putAudit(entry.getKey(), (NormalCalcCostItemAudit) entry.getValue().clone());
            }
            return costTabAudit;
        } else {
            return costTabAudit;
        }
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect this audit.
     */
    public Map<String, NormalCalcCostItemAudit> getAuditMap() {
        return auditMap;
    }


    /**
     * Replaces this map with a cloned copy of the source's map; if cloning fails, the stack trace
     * is printed and the current map is kept.
     */
    public void assign(QuotaCostTabAudit source) {
        if (source == null) {
            return;
        }
        QuotaCostTabAudit clone = null;
        try {
            clone = source.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if (clone != null) {
            this.auditMap = clone.auditMap;
        }
    }
}
