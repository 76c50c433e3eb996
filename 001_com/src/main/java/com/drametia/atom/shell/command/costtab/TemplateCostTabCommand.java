/*
 * Undoable wrapper that runs another cost-table command against a given table. Redo restores a
 * snapshot, and undo puts the quota back on its template table.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;

public class TemplateCostTabCommand extends CommonCostTabCommand {

	private FlatCostTab backupCostTab;
	private CommonCostTabCommand command;
	private Quota quota;
	public TemplateCostTabCommand(CommonCostTabCommand command,Quota quota,FlatCostTab costTab) {
		super(costTab); 
		this.quota=quota;
		this.command =command;
	}
	@Override
	public Result execute() {
		// The first run sets the table on the quota, runs the wrapped command and snapshots the
		// result. Later runs, as redo, restore that snapshot without running the wrapped command
		// again.
		if(backupCostTab==null){
			quota.setCostTab(costTab); 
			Result result = command.execute();
			backupCostTab = new FlatCostTab();
			backupCostTab.assign(costTab);
			return result;
		}
		
		costTab.clear();
		costTab.assign(backupCostTab);
		quota.setCostTab(costTab);
		calcNotify(quota);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return command.getDescription();
	}

	@Override
	public Result undo() {
		quota.useTemplateCostTab();
		calcNotify(quota);
		return Result.ok();
	}
	
	

}
