/*
 * Restores a listing or quota item in place from the snapshot held in a ListingQuotaBackupData,
 * then reattaches it to its recorded parent and re-registers it with the active project. restore
 * copies the backup's fields onto the target, picking the quota or listing path by the target's
 * runtime type. It always ends by calling rebuildListingQuotaRef. That method is public and can
 * also be called alone when only ownership and references need rebuilding.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.json.JSONObjectUtil;

/**
 * 辅助恢复引用
 * 
 */
public class CostItemReplaceUndoUtil {
	
	/**
	 * 恢复
	 */
	public static void restore(ListingQuotaBackupData memento){
		BaseItem costItem = memento.getTarget();
		BaseItem backupItem = memento.getBackupItem();
		// The backup is cast to the same type as the target, so both must be quotas or both
		// listings; a target of any other type gets no fields copied but still has its references
		// rebuilt below.
		if(costItem instanceof Quota){
			restoreQuota(costItem, backupItem);
		}else if(costItem instanceof Listing){
			Listing curItem = (Listing) costItem;
			Listing backup = (Listing) backupItem;
			curItem.setCode(backup.getCode());
			curItem.setSubCode(backup.getSubCode());
			curItem.setName(backup.getName());
			curItem.setCalcUnit(backup.getCalcUnit());
			curItem.setFeatureList(backup.getFeatureList());
			curItem.setFeatures(backup.getFeatures());
			curItem.setListingDef(backup.getListingDef());
			curItem.setSysUnit(backup.getSysUnit());
			curItem.setWorkContents(backup.getWorkContents());
			curItem.setInnerCode(backup.getInnerCode());
			// Unlike the other fields, which are handed over as returned, the extended properties
			// go through JSONObjectUtil.deepClone before being set.
			curItem.setExtendProps(JSONObjectUtil.deepClone(backup.getExtendProps()));		
		}
		
		rebuildListingQuotaRef(memento);
	}

	private static void restoreQuota(BaseItem curCostItem, BaseItem backupItem) {
		Quota quota = (Quota) curCostItem;
		Quota backup = (Quota) backupItem;
		quota.setInnerCode(backup.getInnerCode());
		quota.setCode(backup.getCode());
		quota.setName(backup.getName());
		quota.setQFLB(backup.getQFLB());
		quota.setFallEffectChapter(backup.getFallEffectChapter());
		quota.setFallEffectOptions(backup.getFallEffectOptions());
		quota.setCalcUnit(backup.getCalcUnit());
		quota.setAutoSum(backup.isAutoSum());
		quota.setQuotaMemoto(backup.getQuotaMemoto());
		try {
			// If cloning the adjust list throws, the trace is printed and the quota keeps its
			// current adjust list, while the remaining fields are still copied.
			quota.setQuotaAdjustList(backup.getQuotaAdjustList().clone());
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		quota.setFallEffectList(backup.getFallEffectList());
		quota.setFallQtyExp(backup.getFallQtyExp());
		quota.setQuotaDef(backup.getQuotaDef());
		quota.setReversePrice(backup.isReversePrice());
		quota.setPrice(backup.getPrice());
		quota.setWorkContent(backup.getWorkContent());
		quota.setRgCoef(backup.getRgCoef());
		quota.setExtendProps(JSONObjectUtil.deepClone(backup.getExtendProps()));
		// A template cost tab is never taken from the backup; the quota keeps its current one.
		// Otherwise each child of the backup tab has its owner reset to that tab before the tab is
		// attached.
		if (!backup.isTemplateTab()) {
			CostTab costTab = backup.getCostTab();
			if (costTab.hasChildren()) {
				for (BaseItem child : costTab.getChildren()) {
					child.setOwner(costTab);
				}
			}
			quota.setCostTab(costTab);
		}
	}
	
	/**
	 * 删除的项目恢复引用
	 */
	public static void rebuildListingQuotaRef(ListingQuotaBackupData memento) {
		// The project is the one currently active in ProjectHelperManager, so this must run while
		// the item's project is active.
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		BaseItem costItem = memento.getTarget();
		BaseItem backupItem = memento.getBackupItem();
		BaseItem parent = memento.getParent();
		// 恢复引用
		costItem.setOwner(parent);
		if (costItem instanceof Quota) {
			BaseItemDeleteHelper.rebuildQuotaRef((Quota)costItem, (Quota)backupItem, memento);
			BaseItemDeleteHelper.afterRecoverQuota(project, costItem);
		}else if(costItem instanceof Listing){
			BaseItemDeleteHelper.afterRecoverListing(project, costItem);
			// The restored listing's code and sub code are registered again with the project's
			// sub-code creator.
			project.getListingSubCodeCreator().registerNumber(((Listing)costItem).getCode(), ((Listing)costItem).getSubCode());
		}	
		
	}

}
