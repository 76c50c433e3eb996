/*
 * Undoable command that adds a material to a quota by appending a generated add-material
 * adjustment expression to it. execute first rejects the material when checkDupeContent finds it
 * among the quota's Content children. It then branches on MaterialDataModel or Material; the
 * MaterialDataModel branch first registers the material through ExternalMateAddUtil to get a sub
 * code. Both branches hand a code and sub code to addMaterial, which builds the expression and
 * calls quota.addAdjust. undo hands the rollback to the inherited recycleAdjNoNDoQuotaAdjust.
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
 * 增加定额材料命令
 */
public class AddContentCommand extends ContentCommonCommand{
	/** 插入材料，可能为MaterialDataModel或Material */
	private Object insertMaterial;
	
	/** 材料要插入的定额 */
	private Quota quota;
	
	/** 命令描述 */
	private String description;
	
	/**
	 * 定额及要插入的材料
	 * @param quota 定额
	 * @param insertMaterial 要插入的材料
	 */
	public AddContentCommand(Quota quota,
			Object insertMaterial) {
		// The superclass builds its adjustment helper from this same quota, and undo works through
		// that helper.
		super(quota);
		
		this.insertMaterial = insertMaterial;
		this.quota = quota;
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#execute()
	 */
	@Override
	public Result execute() {
		
		// The duplicate check runs before registration, so a rejected material leaves the material
		// list and the quota's adjustments untouched.
		if(checkDupeContent(quota,insertMaterial)){
			return fail(PROMPT_REPLACE);
		}
		
		if(insertMaterial instanceof MaterialDataModel){
			MaterialDataModel materialDataModel = (MaterialDataModel)insertMaterial;
			// 添加材料到材料表
			Material preAddMate = ExternalMateAddUtil.preAddMateModel2MaterialList(quota, materialDataModel);
			
			// The description is set only in the two material branches, so it stays null after a
			// duplicate or wrong-type failure.
			description = new StringBuilder("添加材料")
					.append(materialDataModel.getName())
					.toString();
			
			String subCode = null;
			// preAddMateModel2MaterialList may return null; addMaterial then receives a null sub
			// code.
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
			
			// A Material is used as is, passing its own code and sub code, with no registration
			// step.
			return addMaterial(quota,
					material.getName(),
					material.getCode(),
					material.getSubCode());
		}else{
			// Any other type, null included, fails without touching the quota.
			return fail("材料模型错误");
		}
	}
	
	/**
	 * Builds the add-material expression from the code and sub code and appends it to the quota; a
	 * BusinessException from addAdjust becomes a failed Result instead of propagating.
	 */
	private Result addMaterial(Quota quota,String mateName,String materialNo,String subCode){
		// 使用材料编号，生成添加材料调整公式
		String adjExpr = new AdjExprGenUtil().genAddMateExpr(materialNo,subCode);
		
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
