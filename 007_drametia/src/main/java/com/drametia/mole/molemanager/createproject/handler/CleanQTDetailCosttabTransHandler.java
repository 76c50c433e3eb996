/*
 * Empties the base expression of every child calculation item in three cost tabs of each
 * SpecListing, looked up by the codes "ZLJE", "ZCBFWF" and "ZYGCZGJ".
 */
package com.drametia.mole.molemanager.createproject.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.support.tools.CollectionUtil;

public class CleanQTDetailCosttabTransHandler extends AbsBaseItemTransHandler{


	@Override
	protected boolean canProc(BaseItem item) {
		return item instanceof SpecListing;
	}

	@Override
	protected boolean doHandler(BaseItem item) {
		SpecListing spec = (SpecListing)item;
		CostTab zlj = spec.getCostTabByCode("ZLJE");
		CostTab zcbfwf = spec.getCostTabByCode("ZCBFWF");
		CostTab zygczgj = spec.getCostTabByCode("ZYGCZGJ");
		cleanExpr(zlj, zcbfwf, zygczgj);
		return true;
	}
	
	/**
	 * Each tab passed in is dereferenced directly, so all three codes are expected to exist on the
	 * listing. Every child is expected to be a FlatCalcCostItem, or the cast throws.
	 */
	private void cleanExpr(CostTab... costTabs){
		if(CollectionUtil.isEmpty(costTabs)){
			return;
		}
		for(CostTab costTab : costTabs){
			if(costTab.hasChildren()){
				for(BaseItem item : costTab.getChildren()){
					FlatCalcCostItem calcItem = (FlatCalcCostItem)item;
					calcItem.setBaseExpression("");
				}
			}
		}
	}

}
