/*
 * Removes the concrete adjustment fee from a list of quotas as an undoable command. For each
 * quota, the constructor snapshots its adjustments, a clone of its fall-effect list and a copy of
 * its linked concrete ref quotas. execute unlinks those refs, reapplies adjustments and notifies
 * recalculation. On a first run it then deletes each orphaned ref quota through a
 * CostItemDeleteCommand that it keeps; a later redo replays those commands. undo reverses the
 * deletes in reverse order and then restores adjustments, fall-effect lists and links from the
 * snapshots.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.FallEffectList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @description： 删除混凝土调整费
 */
public class DeleteConcreteFeeCommand  extends UndoableCommand {

	private List<Quota> targets = new ArrayList<Quota>();
	/**
	 * Each target quota paired with a copy of its concrete ref quotas as they were at
	 * construction.
	 */
	private Tuples<Quota, List<Quota>> linkTuple = Tuples.create();
	/**
	 * Each target quota paired with a clone of its fall-effect list; the clone is null if the list
	 * was null or cloning failed.
	 */
	private Tuples<Quota, FallEffectList> effectTuples = Tuples.create();
	private List<QuotaAdjustCommandUtil> adjustUtils = new ArrayList<QuotaAdjustCommandUtil>();
	/**
	 * Delete commands recorded by the first execute; a non-empty list marks every later execute as
	 * a redo.
	 */
	private List<ICommand> commands = new ArrayList<ICommand> ();
	
	public DeleteConcreteFeeCommand(List<Quota> targets){
		this.targets = targets;
		Quota mQuota;
		List<Quota> hntRefQuotas;
		for(Quota quota : targets){
			if(quota.hasAdjusts()){
				adjustUtils.add(new QuotaAdjustCommandUtil(quota));
			}
			effectTuples.add(quota,backup(quota.getFallEffectList()));
			mQuota = quota;
			hntRefQuotas = new ArrayList<Quota>();
			if(mQuota.getHNTRefQuotas() != null){
				hntRefQuotas.addAll(mQuota.getHNTRefQuotas());
			}
			linkTuple.add(mQuota, hntRefQuotas);
		}
	}
	
	/**
	 * Returns null for a null list, and also when clone throws, after printing the trace.
	 */
	private FallEffectList backup(FallEffectList list){
		FallEffectList cloned = null;
		if(list != null){
			try {
				cloned = list.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return cloned;
	}
	
	@Override
	public Result execute() {
		removeConcreteFee();
		
		// Ref quotas are chosen only once. A redo replays the recorded deletes instead of
		// searching again, so it removes the same quotas as the first run.
		if(!commands.isEmpty()){
			for(ICommand command : commands){
				command.execute();
			}
		}else{
			removeRefQuotas();
		}
		
		return Result.ok();
	}
	
	/**
	 * 删掉其引用定额
	 * **/
	private void removeRefQuotas(){
		for(Iterator iterator = linkTuple.iterator(); iterator.hasNext();){
			Tuple<Quota,List<Quota>> tuple = (Tuple<Quota,List<Quota>>) iterator.next();
			List<Quota> lstRefQuotas = tuple.right();
			if(CollectionUtil.isEmpty(lstRefQuotas)){
				continue;
			}
			for(Quota quota : lstRefQuotas){
				// After the unlinking above, a ref quota that still lists any main quota is shared
				// and is kept.
				List<Quota> lstMainQuotas = quota.getMainQuotas();
				if(!CollectionUtil.isEmpty(lstMainQuotas)){
					continue;
				}
				// Ref quotas without an owner are skipped, since the delete command needs the
				// owner as the parent.
				BaseItem baseItem = (BaseItem) quota.getOwner();
				if(baseItem == null){
					continue;
				}
				
				//审计价格或数量有值的定额保留
				if(hasValidAudit(quota)){
					continue;
				}
				
				// A quota is deleted on its own with its owner as the parent, and its command is
				// kept for undo and redo.
				List<BaseItem> items = new ArrayList<BaseItem>();
				items.add(quota);
				ICommand command = new CostItemDeleteCommand<BaseItem>(items,
						(CostItem)baseItem);
				command.execute();
				commands.add(command);
			}
		}
	}
	
	private boolean hasValidAudit(Quota quota){
		if(!quota.hasAudit()){
			return false;
		}
		IAudit audit = quota.getAudit();
		if(!(audit instanceof QuotaAudit)){
			return false;
		}
		QuotaAudit quotaAudit = (QuotaAudit)audit;
		// Counts as audited when either value is non-zero beyond 1e-07. For example, price 0 and
		// qty 2.5 gives true, while both at 0.00000001 give false.
		if(!isNotZero(quotaAudit.getAuditPrice()) && !isNotZero(quotaAudit.getAuditQty())){
			return false;
		}
		return true;
	}
	
	private boolean isNotZero(double value){
		if(Math.abs(value) > 1e-07){
			return true;
		}
		return false;
	}
	private void removeConcreteFee(){
		if(CollectionUtil.isEmpty(targets)){
			return;
		}
		// The try wraps the whole loop, so a BusinessException on one quota leaves the quotas
		// after it untouched.
		try{
			for(Quota quota : targets){
				quota.unlinkHNTRefQuotas();
				quota.doAdjust();
				quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
			}
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Result undo() {
		// The deletes are undone in reverse order, so quotas come back before their links are
		// restored below.
		for(int i = commands.size() -1; i >= 0; i--){
			commands.get(i).undo();
		}
		restoreAdjust();
		restoreFalleffect();
		restoreFalleffectLink();
		return Result.ok();
	}
	
	private void restoreFalleffect(){
		for(Iterator iterator = effectTuples.iterator(); iterator.hasNext();){
			Tuple<Quota, FallEffectList> effectTuple = (Tuple<Quota, FallEffectList>) iterator.next();
			Quota quota = effectTuple.left();
			// Sets a fresh clone, so the stored snapshot stays unchanged for any later undo.
			quota.setFallEffectList(backup(effectTuple.right()));
			try {
				quota.doAdjust();
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void restoreFalleffectLink(){
		for(Iterator iterator = linkTuple.iterator(); iterator.hasNext();){
			Tuple<Quota,List<Quota>> tuple = (Tuple<Quota,List<Quota>>) iterator.next();
			List<Quota> list = tuple.right();
			if(CollectionUtil.isEmpty(list)){
				continue;
			}
			for(Quota quota : list){
				// Relinks each saved ref quota to its target and notifies recalculation for it.
				tuple.left().linkHNTRefQuota(quota);
				tuple.left().calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
			}
		}
	}
	
	private void restoreAdjust(){
		try{
		for(QuotaAdjustCommandUtil util : adjustUtils){
			util.restoreQuotaAdjust();
		}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getDescription() {
		return "删除混凝土调整费";
	}

}
