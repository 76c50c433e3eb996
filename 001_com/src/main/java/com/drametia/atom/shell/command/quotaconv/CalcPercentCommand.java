/*
 * Undoable command that sets whether one of a quota's content items counts toward %. The
 * constructor captures the item's current flag, its adjustment code built from code and sub code,
 * and whether MaterialUtil.isGJMaterial accepts its material. When it does, execute sets the flag
 * on the Content directly and undo writes the captured flag back. For any other material, execute
 * appends a generated calc-percent expression to the quota and undo delegates to
 * recycleAdjNoNDoQuotaAdjust. The description is fixed at construction from the requested state.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.util.DialogAssistant;

public class CalcPercentCommand extends ContentCommonCommand {
	private Quota quota;
	// 材料编号或子目编号GJ/GC
	private String contCode;
	
	// 是否计入%
	boolean calcPercent;
	
	// 命令描述
	private String description;
	/**
	 * Read before execute changes anything; the GJ branch of undo writes it back.
	 */
	private boolean oldCalcPercent;
	private Content selContent;
	/**
	 * Decided once here, so execute and undo take the same branch even if the content's material
	 * changes later.
	 */
	private boolean isGJMate;
	
	/**
	 *<br>函数说明：设置材料为计算%
	 * @param quota
	 * @param selContent
	 * @param calcPercent
	 */
	public CalcPercentCommand(Quota quota,Content selContent, boolean calcPercent) {
		super(quota);
		
		this.quota = quota;
		this.contCode = QuotaAdjustDealer.getAdjustMateriaNo(
				selContent.getCode(),selContent.getSubCode());
		this.calcPercent = calcPercent;
		this.selContent = selContent;
		this.oldCalcPercent = selContent.isCalcPercent();
		this.isGJMate = MaterialUtil.isGJMaterial(selContent.getMaterial());
		
		// Starts with the not-counted wording and is replaced when calcPercent is true.
		description = new StringBuilder("设置材料[")
				.append(selContent.getName())
				.append("]为不计入%")
				.toString();
		
		if(calcPercent){
			description = new StringBuilder("设置材料[")
			.append(selContent.getName())
			.append("]为计入%")
			.toString();
		}
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#execute()
	 */
	@Override
	public Result execute() {
		if(isGJMate){
			selContent.setCalcPercent(calcPercent);
		}else{
			// 添加定额中"设置材料计入%"换算公式
			String expr = new AdjExprGenUtil().genCalcPercentExpr(contCode,calcPercent);
			
			// On failure the user sees a dialog, and the same message is returned in the failed
			// Result.
			try {
				quota.addAdjust(expr,null,null);
			} catch (BusinessException e) {
				// 提示设置材料失败
				DialogAssistant.openInfomation(new StringBuilder("设置材料[")
						.append(contCode)
						.append("]换算出错")
						.toString());
				return fail(new StringBuilder("设置材料[")
						.append(contCode)
						.append("]换算出错")
						.toString());
			}
		}
		
		return ok();
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.Command#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#undo()
	 */
	@Override
	public Result undo() {
		// The GJ path changed only the Content flag, so restoring the captured value is enough.
		if(isGJMate){
			selContent.setCalcPercent(oldCalcPercent);
			return Result.ok();
		}else{
			// 撤销添加的换算
			return recycleAdjNoNDoQuotaAdjust();
		}
	}
}
