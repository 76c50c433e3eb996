/*
 * An undoable command that compacts the adjustment steps of a batch of quotas. For each quota,
 * execute clones its adjustment list, detaches replace-material references, compacts, and
 * reattaches them; the clone is kept only when compaction reports a change. undo puts each saved
 * list back under the same detach and reattach, clears the adjustment display, and empties the
 * backup so the next execute refills it.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;

public class BatchCompactAdjustCommand extends UndoableCommand implements IProgressCommand {

	private IProgressTool progressTool;
	private List<Quota> quotas;
	//tuple<定额，换算步骤>
	private Tuples<Quota, QuotaAdjustList> backup = Tuples.create();
	
	public BatchCompactAdjustCommand(List<Quota> quotas, IProgressTool progressTool) {
		this.quotas = quotas;
		this.progressTool = progressTool;
	}
	
	@Override
	public Result execute() {
		try
		{
			for(Quota quota : quotas)
			{
				// The clone is taken before compaction so it holds the original steps. If cloning
				// fails, the exception ends the loop, quotas already handled keep their change,
				// and the result is still ok.
				QuotaAdjustList adjList = quota.getQuotaAdjustList().clone();
				quota.unlinkReplaceMateRef();
				Tuple<Quota, QuotaAdjustList> bak = Tuple.of(quota, adjList);
				if (QuotaAdjustDealer.compactAdjusts(quota)) 
				{
					backup.addTuple(bak);
				}
				quota.linkReplaceMateRef();
				if(progressTool != null)
					progressTool.updateProgress(1);
			}
		}
		catch (CloneNotSupportedException e) 
		{
			e.printStackTrace();
		}
		
		return Result.ok();
	}

	@Override
	public Result undo() {
		if(backup.isEmpty() == false){
			Iterator<Tuple<Quota, QuotaAdjustList>> it = backup.iterator();
			while(it.hasNext())
			{
				Tuple<Quota, QuotaAdjustList> tuple = it.next();
				Quota quota = tuple.left();
				quota.unlinkReplaceMateRef();
				quota.setQuotaAdjustList(tuple.right());
				quota.setAdjustDisp(null);
				quota.linkReplaceMateRef();
				if(progressTool != null)
					progressTool.updateProgress(1);
			}
			backup.clear();
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "整理合并定额的换算步骤";
	}
	
	public String getUndoTaskName()
	{
		return "撤销合并定额换算步骤";
	}
	
	public String getRedoTaskName()
	{
		return "重做合并定额换算步骤";
	}

	/**
	 * Undo reports only the quotas that changed, while redo reports every quota.
	 */
	public int getUndoWorkCount() 
	{
		return backup.size();
	}

	public int getRedoWorkCount() 
	{
		return quotas.size();
	}
}
