/*
 * Contract for the controls hosted by FlatCostTabCTabItem: accept a selected cost item, refresh
 * it, report which common actions are enabled, and expose the main composite whose cost tab code
 * can switch off all actions.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;

import java.util.Map;

/**
 * Title: 已调
 */
public interface IFlatCostTabProvider extends IGridTreeViewerProvider {

	public void setCostTab(CostItem costItem);

	public void refreshCostTab();

	public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap();
	
	public FlatCostTabMainComposite getMainComposite();

}
