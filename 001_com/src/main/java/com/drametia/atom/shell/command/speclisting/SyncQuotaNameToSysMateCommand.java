/*
 * Applies a quota's name to the material of one content: it registers a new extra material code
 * and modifies the material within quota range through ModifyMaterialHandler, as an undoable
 * command. State is tracked through cloned QuotaAdjustLists, one taken just before the change and
 * one right after. The first execute does the work and stores newMate. Later executes go to redo,
 * which installs the after-list and reruns doAdjust. undo installs the before-list and reruns
 * doAdjust, recycling adjustment numbers first when the current count is higher.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MaterialModifyInfo;
import com.drametia.atom.cost.extend.builder.util.RefBuilder;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

/**
 * 应用定额名称到系统材料<br> 
 * 生成新的补充材料编码, 在定额范围内修改材料的名称、规格(及同步单位).<br>
 * 撤销和重做通过备份的换算列表完成. <br>
 */
public class SyncQuotaNameToSysMateCommand extends UndoableCommand {
	
	private Quota quota;		//定额
	private String name;		//新名称
	private int contentPos;		//含量位置
	
	
	/**
	 * A non-null value marks that the first execute has finished, which routes later execute calls
	 * to redo.
	 */
	private Material newMate;		//修改后得到的材料
	private QuotaAdjustList undoAdjList;
	private QuotaAdjustList redoAdjList;	//重做的换算列表. 
	
	
	
	public SyncQuotaNameToSysMateCommand(Quota quota, int contentPos,  String name) {
		this.quota = quota;
		this.contentPos = contentPos;
		this.name = name;
		// This constructor snapshot is replaced at the start of the first execute.
		backup(quota);
		
	}
	
	
	private void backup(Quota quota){
		try {
			this.undoAdjList = quota.getQuotaAdjustList().clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Result execute() {

		if(newMate != null)
			return redo();
		
		// Taking the list again here means undo returns to the state just before the change, not
		// the state at construction.
		backup(quota);
		if(quota == null)
			return Result.fail("定额为空,同步定额名称失败");
		IBaseItem root = quota.getRoot();
		if(!(root instanceof Project))
			return Result.fail("无法获取工程,同步定额名称失败");
		
		
		Content content = (Content) quota.getItem(contentPos);
		if(content == null)
			return Result.fail("含量为空,同步定额名称失败");
		Material oldmate = content.getMaterial();
		
		
		
		
		
		// A content with no linked material has its reference rebuilt against the active project's
		// material list before use.
		if (oldmate == null) {
			MaterialList mateList = ProjectHelperManager.getInstance().getActiveProject().getMaterialList();
			RefBuilder.buildContentRef(content, mateList);
			oldmate = content.getMaterial(); 
		}
		
		
		Project project = (Project) root;
		MaterialModifyInfo info = new MaterialModifyInfo();
		
		// The code is registered right after it is obtained, so the next request for an extra code
		// gets a different one.
		String mateCode = MateCodeUtil.getExtraMateCode(project, quota);
		MateCodeUtil.registerExtraNumber(project, mateCode);
		
		
		
		// The modify code is derived from the new system code, and the change is limited to this
		// quota; mc is set to the new name and gg is emptied.
		info.sysCode(mateCode).modifyCode(MateCodeUtil.genCodeByMateCode(mateCode))
				.range(ApplyRange.QUOTA).property("mc", name).property("gg", "");
		
		
		// dw is set to the quota's unit only for SB or Z materials whose sync switch is on.
		if ("SB".equals(oldmate.getRCJType())) {
			if(CostItemUtil.isSyncSBUnit()){//设备需要同步定额单位
				info.property("dw", quota.getCalcUnit());
			}
		} else if ("Z".equals(oldmate.getRCJType())) {//如果是主材
			if(CostItemUtil.isSyncZCUnit()){//主材需要同步定额单位
				info.property("dw", quota.getCalcUnit());
			}
		}
		
		ModifyMaterialHandler handler = new ModifyMaterialHandler();
		// fixRate is read before the modification so it can be put back on the new material.
		double fixRate = oldmate.getFixRate();
		
		newMate = handler.modifyRangeMateProp(oldmate, quota, info ,false);
		//将新材料的价格修改为0, 保留原损耗率
		newMate.setMonPrice(0);
		newMate.setAfterTaxPrice(0);
		newMate.setBeforeTaxPrice(0);
		newMate.setFixRate(fixRate);
		
		try{
			// This snapshot, taken after the change, is what redo installs.
			redoAdjList = quota.getQuotaAdjustList().clone();
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
		}

		
		return Result.ok();
	}
	
	
	private Result redo(){
		if(redoAdjList == null)
			return Result.fail("执行失败");
		
		// The stored redo list object itself is installed, not a copy.
		quota.setQuotaAdjustList(redoAdjList);
		try {
			quota.doAdjust();
		} catch (BusinessException e) {
			return Result.fail("换算失败,无法执行");
		}
		
		return Result.ok();
	}
	
	
	
	@Override
	public String getDescription() {
		return "应用定额名称到系统材料";
	}

	@Override
	public Result undo() {
		if(undoAdjList == null)
			return Result.fail("备份的换算列表不存在,无法撤销");
		
		try {
			// For example, with 4 on the current list and 3 on the backup, recyleAdjNo runs before
			// the backup list is installed.
			if(quota.getQuotaAdjustList().getAdjustNo() > undoAdjList.getAdjustNo()){
				quota.recyleAdjNo();
			}
			quota.setQuotaAdjustList(undoAdjList);
			quota.doAdjust();
		} catch (BusinessException e) {
			return Result.fail("换算失败,无法撤销");
		}
		
		return Result.ok();
	}


}
