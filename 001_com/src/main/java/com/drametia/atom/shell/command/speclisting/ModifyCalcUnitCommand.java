/*
 * Undoable command that sets the calculation unit of a listing, quota or material from an edited
 * grid value. initialize snapshots the edited field and the formula ratio and fixes the
 * description. execute writes the trimmed unit and recalculates quantities. undo restores the
 * field and the ratio, then recalculates again.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;
import com.drametia.support.tools.StringUtil;

public class ModifyCalcUnitCommand extends UndoableCommand implements IDataViewerCommand {
	/** 目标对象 */
	private Object object;
	/** 修改后的值 */
	private Object value;

	/** 备份 */
	private MementoUtil.DynamicMemento memento;

	private String description;

	/**
	 * Stays 1.0 when the object has no formula.
	 */
	private double oldFomulaRadio = 1.0;

	@Override
	public void initialize(Object obj, String fieldName, Object value) {
		this.object = obj;
		this.value= value;
		//backup
		backup(obj,fieldName);

		if(obj instanceof IFormulaProvider){
			MultyFormula forumla = ((IFormulaProvider)obj).getFormula();
			if(forumla!=null){
				this.oldFomulaRadio = forumla.getRatio();
			}
		}
		StringBuffer sb = new StringBuffer("修改");
		if(object instanceof Listing){
			sb.append("清单");
		}else if(object instanceof Quota){
			sb.append("定额");
		}
		// For example, a quota edited to " m3 " is described as 修改定额单位为[m3].
		sb.append("单位为[").append(String.valueOf(value).trim()).append("]");
		this.description = sb.toString();
	}

	@Override
	public Result execute() {
		setUnit(this.object,this.value);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public Result undo() {
		if(memento==null){
			return Result.fail("备份为空,撤销修改单位失败");
		}
		// The ratio is put back before recalcQty, so the recalculated quantity uses the old ratio.
		MementoUtil.restore(this.object, memento);
		//还原
		if(object instanceof IFormulaProvider){
			MultyFormula forumla = ((IFormulaProvider)object).getFormula();
			if(forumla!=null){
				forumla.setRatio(this.oldFomulaRadio);
			}
		}

		if(object instanceof Listing){
			((Listing)object).recalcQty();
		}else if(object instanceof Quota){
			((Quota)object).recalcQty();
		}
		return Result.ok();
	}

	private void backup(Object obj,String fieldName) {
		memento = MementoUtil.memento(obj, CollectionUtil.createList(fieldName));
	}

    private void setUnit(Object object, Object element) {
		// If the trimmed unit equals the current one, the method returns early and no quantity
		// recalculation runs. Materials only get the unit set.
		String unit = String.valueOf(element).trim();
		if(object instanceof Listing){
			Listing  listing = (Listing )object;
			if(StringUtil.sameStr(unit,listing.getCalcUnit()))
				return;
			listing.setCalcUnit(unit);
			listing.recalcQty();
		}else if(object instanceof Quota){
			Quota  quota = (Quota )object;
			if(StringUtil.sameStr(unit,quota.getCalcUnit()))
				return;
			quota.setCalcUnit(unit);
			quota.recalcQty();
		}else if(object instanceof Material){
			if(StringUtil.sameStr(unit,((Material)object).getCalcUnit()))
				return;
			((Material)object).setCalcUnit(unit);
		}
	}

}
