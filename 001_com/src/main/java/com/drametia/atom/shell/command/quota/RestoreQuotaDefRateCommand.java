/*
 * Resets the rate of selected independently charged quota items to their default rate, and undo
 * puts back the rate they had when the command was built. The constructor copies code, default
 * rate, current rate and owning CostTab from each QuotaDefRateItem, and both execute and undo look
 * each item up again by code in that CostTab.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.quota.rate.QuotaDefRateItem;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class RestoreQuotaDefRateCommand extends UndoableCommand {
	
	/**
	 * Snapshot of one item, kept so execute and undo do not hold the QuotaDefRateItem.
	 */
	private class RestoreQuotaDefRateItem{
		private double defRate;
		private String code;
		private double rate;
		private CostTab costTab;
		
		public double getDefRate() {
			return defRate;
		}
		
		public void setDefRate(double defRate) {
			this.defRate = defRate;
		}
		
		public String getCode() {
			return code;
		}
		
		public void setCode(String code) {
			this.code = code;
		}
		
		public double getRate() {
			return rate;
		}
		
		public void setRate(double rate) {
			this.rate = rate;
		}

		public CostTab getCostTab() {
			return costTab;
		}

		public void setCostTab(CostTab costTab) {
			this.costTab = costTab;
		}
	}
	
	private List<RestoreQuotaDefRateItem> list = CollectionUtil.createList();
	
	public RestoreQuotaDefRateCommand(Project project,List<QuotaDefRateItem> items){
		for(QuotaDefRateItem item:items){
			RestoreQuotaDefRateItem tempItem = new RestoreQuotaDefRateItem();
			tempItem.setCode(item.getCalcItem().getCode());
			tempItem.setDefRate(item.getDefRate());
			// Captured at construction, so undo returns to this value even if the rate changed
			// before execute.
			tempItem.setRate(item.getRate());
			tempItem.setCostTab(item.getCalcItem().getOwnerCostTab());
			this.list.add(tempItem);
		}
	}
	
	@Override
	public Result execute() {
		
		for(RestoreQuotaDefRateItem item:this.list){
			FlatCalcCostItem tempItem = getCalcCostItem(item);
			tempItem.setRate(item.getDefRate());
		}
		return Result.ok();
	}
	
	@Override
	public String getDescription() {
		
		return "批量恢复独立取费定额的默认费率";
	}
	
	@Override
	public Result undo() {
		for(RestoreQuotaDefRateItem item:this.list){
			FlatCalcCostItem tempItem = getCalcCostItem(item);
			tempItem.setRate(item.getRate());
		}
		return Result.ok();
	}

	/**
	 * Looks the item up by code on each call; the item found must be a FlatCalcCostItem or the
	 * cast throws ClassCastException.
	 */
	private FlatCalcCostItem getCalcCostItem(RestoreQuotaDefRateItem item){
		CostTab costTab = item.getCostTab();
		int itemIndex = costTab.getItemIndexByCode(item.getCode());
		return (FlatCalcCostItem)costTab.getItem(itemIndex);
	}

}
