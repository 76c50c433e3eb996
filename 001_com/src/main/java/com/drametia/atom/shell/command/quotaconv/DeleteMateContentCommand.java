/*
 * Undoable command that deletes materials from a quota by appending one delete-material adjustment
 * per selected content. The constructor turns each selected Content into its adjustment code from
 * code and sub code, dropping non-Content items and empty codes. It also picks the description.
 * execute appends the expressions in selection order; a failure on one code shows a dialog and the
 * loop goes on, and execute returns ok either way. undo delegates to recycleAdjNoNDoQuotaAdjust.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <br>类说明：删除定额材料命令
 */
public class DeleteMateContentCommand extends ContentCommonCommand{
	/** 定额要删除的材料编号，可能是GC也可能是GJ */
	private List<String> delContents;
	
	/** 要删除材料的定额 */
	private Quota quota;
	
	/** 命令描述 */
	private String description;
	
	/**
	 * <br>函数说明：定额删除材料命令构造函数
	 * @param quota 定额节点
	 * @param selectedItems 要删除的材料
	 */
	public DeleteMateContentCommand(Quota quota,List<BaseItem> selectedItems) {
		super(quota);
		
		this.quota = quota;
		this.delContents = new ArrayList<String>();
		
		// 构造参数：要删除的所有材料编号
		for(BaseItem childItem:selectedItems){
			if(!(childItem instanceof Content)) continue;
			
			Content cont = (Content)childItem;
			String contCode = QuotaAdjustDealer.getAdjustMateriaNo(
					cont.getCode(),cont.getSubCode());
			// Contents without a usable code are left out of the delete list.
			if(StringUtil.isStringEmptyOrNull(contCode)) continue;
			
			delContents.add(contCode);
		}
		
		// Counts kept codes, not selected items; e.g. two Contents where one code is empty give
		// size 1, and the description takes the first Content's name, even if that one was
		// dropped.
		if(delContents.size() <= 1){
			description = "删除材料";
			for(BaseItem childItem:selectedItems){
				if(childItem instanceof Content){
					Content cont = (Content)childItem;
					description = new StringBuilder("删除材料")
					.append(cont.getName())
					.toString();
					break;
				}
			}
		}else{
			// Used once two or more codes are kept.
			description = "批量删除材料";
		}
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#execute()
	 */
	@Override
	public Result execute() {
		for(String contCode:this.delContents){
			// 调整项[删除材料：\tcontCode]
			contentDeleteMgr(contCode,quota);
		}
		return ok();
	}

	private void contentDeleteMgr(String contCode,Quota quota){
		// 添加定额中"删除材料"换算公式
		String adjExpr = new AdjExprGenUtil().genDelMateExpr(contCode);
		
		// Failure is shown only by dialog; the remaining codes are still processed.
		try {
			quota.addAdjust(adjExpr,null,null);
		} catch (BusinessException e) {
			// 提示删除材料失败
			DialogAssistant.openInfomation(new StringBuilder("删除材料[")
					.append(contCode)
					.append("]换算出错")
					.toString());
		}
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
		// 撤销删除材料的换算
		return recycleAdjNoNDoQuotaAdjust();
	}
}
