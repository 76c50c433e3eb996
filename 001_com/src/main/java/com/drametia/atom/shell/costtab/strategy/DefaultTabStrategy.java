/*
 * Supplies the fallback tab behaviour: it builds a plain controller only for FlatCostTab inputs
 * and refreshes by redrawing the composite's grid tree viewer.
 */
package com.drametia.atom.shell.costtab.strategy;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.inf.ITabStrategy;

public class DefaultTabStrategy implements ITabStrategy {

    @Override
    public FlatCostTabCtrl getCostTabCtrl(CostItem costItem, CostTab costTab) {
        // Any other tab type gives null, so callers must be ready for a missing controller.
        if (costTab instanceof FlatCostTab) {
            return new FlatCostTabCtrl((FlatCostTab) costTab);
        }
        return null;
    }

    @Override
    public void refresh(FlatCostTabMainComposite costTabComposite) {
        costTabComposite.getGridTreeViewer().refresh();
    }
}
