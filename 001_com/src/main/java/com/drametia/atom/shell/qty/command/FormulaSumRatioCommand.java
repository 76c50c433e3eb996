/*
 * Undoably changes a MultyFormula's sum ratio, keeping the value read at construction for undo. It
 * overrides processQuotaCmdExe so that, for a Quota item, execute also writes the autoSum flag,
 * while undo calls the inherited processQuotaCmdUndo. needSyncQuotaQty lets callers skip the quota
 * quantity sync in both directions.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.basic.ui.command.Result;

/**
 * 修改汇总系数
 */
public class FormulaSumRatioCommand extends QtyCommonCommand {
	private double oldRatio;
	private double newRatio;
	/**
	 * With the three-argument constructor, the defaults keep the sync on and autoSum off.
	 */
	private boolean needSyncQuotaQty = true;
	private boolean autoSum = false;
	public FormulaSumRatioCommand(CostItem item, MultyFormula formula, double newRatio) {
		super(item, formula);
		this.oldRatio = formula.getSumRatio();
		this.newRatio = newRatio;
	}

	public FormulaSumRatioCommand(CostItem item, MultyFormula formula, double newRatio,boolean needSyncQuotaQty) {
		this(item, formula, newRatio);
		this.needSyncQuotaQty = needSyncQuotaQty;
	}
	
	public FormulaSumRatioCommand(CostItem item, MultyFormula formula, double newRatio,boolean needSyncQuotaQty,boolean autoSum) {
		this(item, formula, newRatio);
		this.needSyncQuotaQty = needSyncQuotaQty;
		this.autoSum = autoSum;
	}
	
	@Override
	public Result execute() {
		formula.setSumRatio(newRatio);
		processQuotaCmdExe(item);
		calcNotify();
		// Skipped when a caller passes false, for example when it syncs quotas itself.
		if(needSyncQuotaQty){
			executeQuotaQty();
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return String.format("修改工程量汇总系数【%s】->【%s】",oldRatio,newRatio);
	}
	
	/**
	 * 将数量汇总设置传递给定额
	 */
	@Override
	public void processQuotaCmdExe(CostItem item){
		// Non-Quota items are left alone. A Quota always receives the stored flag, so the shorter
		// constructors set autoSum to false.
		if(!(item instanceof Quota)){
			return;
		}
		Quota quota = (Quota)item;
		quota.setAutoSum(autoSum);
	}

	@Override
	public Result undo() {
		formula.setSumRatio(oldRatio);
		processQuotaCmdUndo(item);
		calcNotify();
		if(needSyncQuotaQty){
			undoQuotaQty();
		}
		return Result.ok();
	}

	
}
