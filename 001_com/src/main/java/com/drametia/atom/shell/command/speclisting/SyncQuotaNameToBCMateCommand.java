/*
 * Renames the material behind one content of a quota, as an undoable command. The constructor
 * snapshots the quota with its own cloned contents and materials. execute edits the material in
 * place when it has at most one observer. Otherwise it clones a new material in the owning
 * MaterialList, renames it, and adds a material-replacement adjustment to the quota. Either way,
 * the spec is emptied and the calc unit follows the quota's when the matching sync switch is on.
 * undo copies name, unit and spec back from the backup content at the same position, then restores
 * and reapplies the backup's adjustment list.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * 同步定额名称到补充材料 命令
 */
public class SyncQuotaNameToBCMateCommand extends UndoableCommand {
	
	private Quota quota;		//定额
	private Quota backupQuota;	//备份定额
	/**
	 * Index into the quota's children, used on both the live quota and the backup, so both must
	 * keep the same child order.
	 */
	private int contentPos;		//含量位置
	private String name;		//新名称
	private String rcjType;		//工料机类别
	
	
	public SyncQuotaNameToBCMateCommand(Quota quota, int contentPos, String name, String rcjType) {
		this.quota = quota;
		this.contentPos = contentPos;
		this.name = name;
		this.rcjType = rcjType;
		// The snapshot is taken at construction, so it reflects the quota before execute runs.
		backup(quota);
		
	}
	
	
	private void backup(Quota quota){
		try {
			// The clone's children are cleared and refilled with cloned contents, each carrying a
			// cloned material, so later edits to the live materials do not reach the backup. On
			// CloneNotSupportedException the stack trace is printed and the backup may be missing
			// or partial.
			this.backupQuota = quota.clone(); 
			backupQuota.getChildren().clear();
			for(BaseItem item : quota.getChildren()){
				// Every child is cast to Content, so a child of any other type throws here.
				Content content = (Content)((Content)item).clone();
				content.setMaterial(((Content)item).getMaterial().clone());
				backupQuota.add(content);
			}
			
			
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Result execute() {

		if(quota == null)
			return Result.fail("定额为空,无法执行同步定额名称到补充材料");
		IBaseItem root = quota.getRoot();
		if(!(root instanceof Project))
			return Result.fail("无法获取工程,无法执行同步定额名称到补充材料");
		
		Content content = (Content) quota.getItem(contentPos);
		Material oldmate = content.getMaterial();
		if (oldmate == null) {
			return Result.fail("主材或设备含量的关联材料为空，无法执行同步定额名称到补充材料");
		}
		
		// A null observer list or a single observer takes the in-place branch below.
		if (oldmate.getObserverList()!=null&&oldmate.getObserverList().size() > 1) {// 如果引用多次则，克隆一个新的并做换算
			// The new material is created by the MaterialList that owns the old one, without
			// children.
			Material newmate = ((MaterialList) oldmate.getOwner()).cloneMaterialNoChildren(oldmate);
			newmate.setName(name);
			newmate.setMspec("");
			if ("Z".equals(newmate.getRCJType())) {//如果是主材
				if(CostItemUtil.isSyncZCUnit()){//主材需要同步定额单位
					newmate.setCalcUnit(quota.getCalcUnit());
				}
			} else if("SB".equals(newmate.getRCJType())){
				if(CostItemUtil.isSyncSBUnit()){//设备需要同步定额单位
					newmate.setCalcUnit(quota.getCalcUnit());
				}
			}
			// The replacement adjustment points this quota at the new material, while other
			// observers keep the old one.
			adjustQuota(quota, oldmate, newmate);//修改换算
		} else {//引用一次直接修改
			oldmate.setName(name);
			if ("Z".equals(oldmate.getRCJType())) {//如果是主材
				if(CostItemUtil.isSyncZCUnit()){//主材需要同步定额单位
					oldmate.setCalcUnit(quota.getCalcUnit());
				}
			} else if("SB".equals(oldmate.getRCJType())){
				if(CostItemUtil.isSyncSBUnit()){//设备需要同步定额单位
					oldmate.setCalcUnit(quota.getCalcUnit());
				}
			}
			oldmate.setMspec("");//定额名称同步到补充材料时 规格追加内容留空
			
		}

		
		return Result.ok();
	}
	
	/**
	 * 添加材料替换换算, 用新材料替换定额中的旧材料
	 * @param curQuota
	 * @param oldMate
	 * @param newMate
	 */
	private static void adjustQuota(Quota curQuota,Material oldMate,Material newMate){
		String oldCode = QuotaAdjustDealer.getAdjustMateriaNo(oldMate.getCode(), oldMate.getSubCode());
		String newCode = QuotaAdjustDealer.getAdjustMateriaNo(newMate.getCode(), newMate.getSubCode());
		// For example, codes A and B give the adjustment string [A]|[B].
		String adjustStr = String.format("[%s]|[%s]", oldCode,newCode);
		try{
			QuotaAdjust adjust = new QuotaAdjust(adjustStr, "同步主材名称");
			List<QuotaAdjust> adjustList = new ArrayList<>();
			adjustList.add(adjust);
			// A BusinessException from building or adding the adjustment is dropped, and execute
			// still returns ok.
			curQuota.addAdjusts(adjustList);
			
		}catch(BusinessException e){
		}
	}
	
	
	@Override
	public String getDescription() {
		return "同步定额名称到补充材料";
	}

	@Override
	public Result undo() {
		// The edited content is taken by contentPos on both sides; the backup keeps the child order.
		List<BaseItem> contentList = ModifyZCOrSBUtil.getContentsByRcjType(quota,rcjType);
		List<BaseItem> backupContentList = ModifyZCOrSBUtil.getContentsByRcjType(backupQuota,rcjType);
		
		// Undo fails if either the live quota or the backup has no content of rcjType.
		if(CollectionUtils.isEmpty(contentList)||CollectionUtils.isEmpty(backupContentList)) return Result.fail("无法获取主材或设备含量,撤销失败");
		
		recoverBMaterial(quota,backupQuota,(Content)backupQuota.getItem(contentPos),(Content)quota.getItem(contentPos));
		return Result.ok();
	}
	
	
	private void recoverBMaterial(Content oldContent, Content content) {
		// The name goes onto the content itself, while unit and spec go onto its material.
		content.setName(oldContent.getName());
		content.getMaterial().setCalcUnit(oldContent.getMaterial().getCalcUnit());
		content.getMaterial().setMspec(oldContent.getMaterial().getMspec());
	}


	private void recoverBMaterial(Quota quota, Quota backupQuota, Content oldContent, Content content) {
		recoverBMaterial(oldContent, content);
		try {
			// The backup's list is cloned, so the backup stays intact for a later undo; doAdjust
			// reapplies it, and any exception is printed while undo still returns ok.
			quota.setQuotaAdjustList(backupQuota.getQuotaAdjustList().clone());
			quota.doAdjust();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		
		
	}

}
