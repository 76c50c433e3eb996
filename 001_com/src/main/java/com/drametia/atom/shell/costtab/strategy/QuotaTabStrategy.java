/*
 * Supplies the tab behaviour for Quota items. It pairs a flat tab with its owning Quota in a
 * QuotaCostTabCtrl. On refresh it re-reads the quota's current cost tab and sets it on the
 * composite again, rather than only redrawing the grid.
 */
package com.drametia.atom.shell.costtab.strategy;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.QuotaCostTabCtrl;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.inf.ITabStrategy;

public class QuotaTabStrategy implements ITabStrategy {

    @Override
    public FlatCostTabCtrl getCostTabCtrl(CostItem costItem, CostTab costTab) {
        if (costItem instanceof Quota && costTab instanceof FlatCostTab) {
            return new QuotaCostTabCtrl((FlatCostTab) costTab, (Quota) costItem);
        }
        // Unlike the default strategy this never returns null: inputs that do not match get a
        // controller built around a null tab.
        return new FlatCostTabCtrl(null);
    }

    @Override
    public void refresh(FlatCostTabMainComposite costTabComposite) {
        CostItem costItem = costTabComposite.getCostItem();
        // Items that are not a Quota are left as they are.
        if (costItem instanceof Quota) {
            Quota quota = (Quota) costItem;
            CostTab costTab = quota.getCostTab();
            costTabComposite.setCostTab(costTab, quota);
        }
    }

}
