/*
 * Undoable command that adds a material to a quota together with an operator and a quantity, by
 * appending a generated adjustment expression. execute runs a duplicate check against the quota's
 * Content children and then branches on MaterialDataModel or Material; a MaterialDataModel is
 * first registered through ExternalMateAddUtil to obtain a sub code. addMaterial passes code, sub
 * code, operator and quantity to genAddMateExprWithQty and calls quota.addAdjust. Operator and
 * quantity are fixed at construction and read only when the expression is built. undo delegates to
 * the inherited recycleAdjNoNDoQuotaAdjust.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.atom.shell.speclisting.ExternalMateAddUtil;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.command.Result;

/**
 * 增加定额材料命令,材料后附带运算符与数量
 */
public class AddMaterialWithQtyCommand extends ContentCommonCommand{
	/** 插入材料，可能为MaterialDataModel或Material */
	private Object insertMaterial;
	
	/** 材料要插入的定额 */
	private Quota quota;
	
	/** 命令描述 */
	private String description;
	
	/** 数量 */
	private String qty;
	
	/**
	 * Passed with qty to the expression generator; neither value is checked in this class.
	 */
	private String operator;
	
	/**
	 * 构造函数
	 * @param quota 定额
	 * @param insertMaterial 要插入的材料
	 * @param operator 运算符
	 * @param qty 数量
	 */
	public AddMaterialWithQtyCommand(Quota quota,
			Object insertMaterial,String operator,String qty) {
		// The helper built here from the quota is the one undo later uses.
		super(quota);
		
		this.insertMaterial = insertMaterial;
		this.quota = quota;
		this.qty = qty;
		this.operator = operator;
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#execute()
	 */
	@Override
	public Result execute() {
		
		// Checked before any registration or adjustment, so a duplicate leaves the quota
		// unchanged.
		if(checkDupeContent(quota,insertMaterial)){
			return fail(PROMPT_REPLACE);
		}
		
		if(insertMaterial instanceof MaterialDataModel){
			MaterialDataModel materialDataModel = (MaterialDataModel)insertMaterial;
			// 添加材料到材料表
			Material preAddMate = ExternalMateAddUtil.preAddMateModel2MaterialList(quota, materialDataModel);
			
			// The description is set only in the two material branches; it stays null on the
			// duplicate and wrong-type paths.
			description = new StringBuilder("添加材料")
					.append(materialDataModel.getName())
					.toString();
			
			// A null result from the pre-add step leaves the sub code null for the generated
			// expression.
			String subCode = null;
			if(preAddMate != null){
				subCode = preAddMate.getSubCode();
			}
			return addMaterial(quota,
					materialDataModel.getName(),
					materialDataModel.getNumber(),
					subCode);
		}else if(insertMaterial instanceof Material){
			Material material = (Material)insertMaterial;
			description = new StringBuilder("添加材料")
					.append(material.getName())
					.toString();
			
			return addMaterial(quota,
					material.getName(),
					material.getCode(),
					material.getSubCode());
		}else{
			// Any other object type, null included, fails without changing the quota.
			return fail("材料模型错误");
		}
	}
	
	/**
	 * Builds the expression from code, sub code and the stored operator and qty, then appends it;
	 * a BusinessException from addAdjust turns into a failed Result.
	 */
	private Result addMaterial(Quota quota,String mateName,String materialNo,String subCode){
		// 使用材料编号，生成添加材料调整公式
		String adjExpr = new AdjExprGenUtil().genAddMateExprWithQty(materialNo,subCode,this.operator,this.qty);
		
		try {
			quota.addAdjust(adjExpr,null,null);
		} catch (BusinessException e) {
			// 返回添加材料失败
			return fail("换算出错");
		}
		
		// 返回添加材料成功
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
		// 撤销添加的cost fun
		return recycleAdjNoNDoQuotaAdjust();
	}

}
