/*
 * Undoably changes a MultyFormula's ratio and, through the four-argument constructor, also the
 * calc unit of the owning Listing or Quota. The old ratio and unit are captured at construction
 * and written back by undo. Both directions then run the quota command step, calcNotify and the
 * quota quantity sync.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.StringUtil;

public class FormulaRatioCommonCommand extends QtyCommonCommand {
	
	private double oldRatio;//老系数
	private double newRatio;//新系数
	private String oldCalcUnit;//老单位
	private String newCalcUnit;//新单位
	/**
	 * Set only by the four-argument constructor. The three-argument form leaves the unit
	 * untouched, and its description mentions only the ratio.
	 */
	private boolean isChangeUnit = false;//是否修改清单或定额单位
	
	public FormulaRatioCommonCommand(CostItem item, MultyFormula formula, double newRatio,String newCalcUnit) {
		super(item, formula);
		this.oldRatio = formula.getRatio();
		this.newRatio = newRatio;
		// Items that are neither Listing nor Quota keep oldCalcUnit null, and execute then changes
		// no unit.
		if(item instanceof Listing){
			this.oldCalcUnit = ((Listing)item).getCalcUnit();
		}else if(item instanceof Quota){
			this.oldCalcUnit = ((Quota)item).getCalcUnit();
		}
		this.newCalcUnit = newCalcUnit;
		isChangeUnit = true;
	}
	public FormulaRatioCommonCommand(CostItem item, MultyFormula formula, double newRatio) {
		super(item, formula);
		this.oldRatio = formula.getRatio();
		this.newRatio = newRatio;
		if(item instanceof Listing){
			this.oldCalcUnit = ((Listing)item).getCalcUnit();
		}else if(item instanceof Quota){
			this.oldCalcUnit = ((Quota)item).getCalcUnit();
		}
	}

	@Override
	public Result execute() {
		formula.setRatio(newRatio);
		if(isChangeUnit){
			if(item instanceof Quota){
				((Quota)item).setCalcUnit(newCalcUnit);
			}else if(item instanceof Listing){
				((Listing)item).setCalcUnit(newCalcUnit);
			}
		}
		processQuotaCmdExe(item);
		calcNotify();
		executeQuotaQty();
		return Result.ok();
	}

	@Override
	public String getDescription() {
		// Only the old unit goes through getStringWhetherNull, because it can be null. Ratios
		// print through %s as doubles, for example 【1.0】->【1.5】 for a change from 1 to 1.5.
		if(isChangeUnit)
			return String.format("修改单位【%s】->【%s】并修改工程量系数【%s】->【%s】",StringUtil.getStringWhetherNull(oldCalcUnit),newCalcUnit,oldRatio,newRatio);
		else
			return String.format("修改工程量系数【%s】->【%s】",oldRatio,newRatio);
	}

	@Override
	public Result undo() {
		// Restores the ratio and unit before the quota step and recalculation, in the same order
		// as execute.
		formula.setRatio(oldRatio);
		if(isChangeUnit){
			if(item instanceof Quota){
				((Quota)item).setCalcUnit(oldCalcUnit);
			}else if(item instanceof Listing){
				((Listing)item).setCalcUnit(oldCalcUnit);
			}
		}
		processQuotaCmdUndo(item);
		calcNotify();
		undoQuotaQty();
		return Result.ok();
	}

}
