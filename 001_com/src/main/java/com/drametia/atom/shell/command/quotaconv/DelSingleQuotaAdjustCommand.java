/*
 * Undoable command that removes one adjustment, by index, from a quota. The constructor builds the
 * description from the expression at that index, rendered against the project material list, so
 * the quota's root must be a Project. execute calls the overridable deleteAdjust only for a
 * non-null quota and an index that is not negative. A BusinessException becomes a failed Result
 * carrying its message. undo delegates to QuotaAdjustCommandUtil.doQuotaAdjust, and subclasses
 * reach state through getQuota and getDelAdjustIndex.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

/**
 * <br>类说明：删除定额换算命令。
 */
public class DelSingleQuotaAdjustCommand extends UndoableCommand{
	/** 定额 */
	private Quota quota;
	/** 定额调整工具 */
	private QuotaAdjustCommandUtil util;
	/** 定额换算下标 */
	private int delAdjustIndex;
	/** 命令描述 */
	private String description;
	
	/**
	 * <br>函数说明：删除定额换算构造函数
	 * @param quota 需要删除换算的定额主体
	 * @param delAdjustIndex 要删除的换算公式的下标
	 */
	public DelSingleQuotaAdjustCommand(Quota quota,int delAdjustIndex) {
		this.quota = quota;
		// Created before any deletion; undo works through this helper.
		this.util=new QuotaAdjustCommandUtil(quota);
		this.delAdjustIndex=delAdjustIndex;
		setDescription();
	}
	/**
	 * <br>函数说明：设置方法描述
	 */
	private void setDescription(){
		// The index must be valid when the command is built, since this list lookup runs in the
		// constructor.
		String adjExpr = quota.getQuotaAdjustList().getAdjList().get(delAdjustIndex).getAdjExpr();
		description=new StringBuilder("删除定额换算：").append(QuotaAdjustDealer
				.getAllDisplayAdjExpr(adjExpr, ((Project)quota.getRoot()).getMaterialList(),quota)).toString();
	}
	
	/**
	 * <br>函数说明：获取删除调整项下标
	 * @return 调整项下标
	 */
	public int getDelAdjustIndex() {
		return delAdjustIndex;
	}
	
	/**
	 * <br>函数说明：获取定额节点
	 * @return 定额
	 */
	protected Quota getQuota() {
		return quota;
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#execute()
	 */
	@Override
	public Result execute() {
		// A negative index gives a failure message without a call into the quota.
		if((quota != null)&&(delAdjustIndex >= 0))
		{
			try {
				deleteAdjust();
			} catch (BusinessException e) {
				e.printStackTrace();
				return Result.fail(e.getMessage());
			}
			return Result.ok();
		}
		else
			return Result.fail("没有可删除的换算！");
	}
	/**
	 * <br>函数说明：删除换算
	 * @throws BusinessException
	 */
	protected void deleteAdjust() throws BusinessException{
		// Default step removes the single adjustment at the stored index; subclasses may replace
		// it.
		this.quota.delAdjustAt(delAdjustIndex);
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
		// A null quota fails here instead of reaching the util.
		if(quota == null) return Result.fail("定额不存在，撤销失败！");
		return util.doQuotaAdjust();

	}

}
