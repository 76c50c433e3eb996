/*
 * Strategy contract for a cost tab: one method refreshes a given main composite, and the other
 * returns the controller for a cost item and cost tab pair.
 */
package com.drametia.atom.shell.costtab.inf;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;

public interface ITabStrategy {
	
	public void refresh(FlatCostTabMainComposite costTabComposite);
	
	public FlatCostTabCtrl getCostTabCtrl(CostItem costItem, CostTab costTab);
}
