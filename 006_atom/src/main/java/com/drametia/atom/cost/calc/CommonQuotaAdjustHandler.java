/*
 * Base for quota calculation handlers: handle ignores a null quota and hands the rest to the
 * subclass's doAdjust. The shared helpers keep a quota's pre-adjustment state in a memento.
 * restoreAndBackup either snapshots the quota or rolls it back to that snapshot, so adjustments
 * are reapplied from original values instead of stacking. Other helpers drop zero-quantity tagged
 * contents and adjustments that cannot run. They also manage adjustment numbering and put back a
 * user-modified quota name.
 */
package com.drametia.atom.cost.calc;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.FallEffectList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.listing.QuotaMemento;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;

public abstract class CommonQuotaAdjustHandler implements ICalcLogicHanlder<Quota> {

	@Override
	public void handle(Quota quota) throws BusinessException {
		if (quota == null) return;			
		doAdjust(quota);
	}
	
	/**
	 * @Title: doAdjust
	 * @param quota 
	 */
	protected abstract void doAdjust(Quota quota)throws BusinessException;
	
	/**
	 * @Title: restoreAndBackup
	 * @param quota 
	 * @return 上次修改后的名称
	 */
	protected String restoreAndBackup(Quota quota) {
		// The modified name is read before any restore or clearMemoto, because clearing the
		// memento would lose it.
		String modifyName = "";
		if(quota.getMemento() != null){ 
			// 获取上次修改后的名称
			modifyName = quota.getMemento().getModifyName();
		}
		// 先解除和原始替换材料的关联关系
		quota.unlinkReplaceMateRef();
		
		// These two lists decide whether any adjustment still needs applying.
		QuotaAdjustList quotaAdjustList = quota.getQuotaAdjustList();
		FallEffectList fallEffectList = quota.getFallEffectList();
		
		// With nothing left to apply, the quota is returned to its original state and the memento
		// is dropped, so a later adjustment will take a fresh backup.
		if (isAdjustEmpty(quotaAdjustList) && isFallEffectsEmpty(fallEffectList)){
			if (quota.hasMemento()) {
				quota.restore();	
				quota.clearMemoto();
			}
			return modifyName;
		}
		// On the first adjustment the original state is saved. On later runs it is restored, so
		// previous adjustments are undone before being applied again.
		if (quota.hasMemento() == false){ //无备忘录要先备份
			quota.backup();		
		}else
			 quota.restore();			
		return modifyName; 	
		
	}
	
	/**
	 * @Title: isAdjustEmpty
	 * @param quotaAdjustList
	 * @return boolean
	 */
	protected boolean isAdjustEmpty(QuotaAdjustList quotaAdjustList) {
		// A null list counts as empty, the same as a list with no adjustments.
		if (quotaAdjustList != null && quotaAdjustList.getAdjList().isEmpty()==false)
			return false;
		return true;
	}
	
	/**
	 * @Title: isFallEffectsEmpty
	 * @param fallEffectList
	 * @return boolean
	 */
	protected boolean isFallEffectsEmpty(FallEffectList fallEffectList) {
		// A null list counts as empty here too.
		if (fallEffectList != null && fallEffectList.isEmpty()==false)
			return false;		
		return true;
	}
	
	/**
	 * @Title: doAdjust
	 * @param quota
	 * @param quotaAdjustList 
	 */
	protected void doAdjust(Quota quota, QuotaAdjustList quotaAdjustList) throws BusinessException {
		// The list applies its own adjustments to the quota; quotaAdjustList must not be null.
		quotaAdjustList.doAdjust(quota);

	}	
	
	protected void removeZeroContent(Quota quota) {
		// A null quota or one with no children is left unchanged.
		if (quota==null || !quota.hasChildren()) return;
		List<BaseItem> children = quota.getChildren();
		Iterator<BaseItem> itContents = children.iterator();
		// Removal goes through the iterator so the children list can be changed safely while
		// looping.
		while(itContents.hasNext()) {
			BaseItem baseItem = itContents.next();
			if (baseItem instanceof Content) {
				Content c = (Content)baseItem;
				// 删除数量为零且带有标记 512 的工料
				if (NumberUtil.doubleIsZero(c.getCalcAllQty()) && TagDef.hasTag(c, 512)) {
					// Only Content items that have both a zero total quantity and tag 512 are
					// removed; other item types are kept.
					itContents.remove();
				}
			}
		}
		
	}
	
	protected void removeAdjustsIfUnableToRun(QuotaAdjustList quotaAdjustList) {
		if (quotaAdjustList == null) return;
		List<QuotaAdjust> adjusts = quotaAdjustList.getAdjList();
		Iterator<QuotaAdjust> ita = adjusts.iterator();
		while (ita.hasNext()) {
			QuotaAdjust adj = ita.next();
			// Adjustments with more than one expression are always kept, even if they cannot run.
			// Only those with at most one expression are removed when isUnableToRun is true.
			if (adj.getExprCount()>1)
				continue;
			if (adj.isUnableToRun()) {
				ita.remove();
			}
		}
	}
	
	/**
	 * 是否需要重新对重复的换算编号(DupeAdjMark)进行自动编号
	 * @param quotaAdjustList
	 * @return boolean
	 */
	protected boolean needsRegenAdjustNo(QuotaAdjustList quotaAdjustList) {
		
		// DupeAdjMark > 0 且与换算数量不一致时, 需要重新生成换算编号
		if (quotaAdjustList.getDupeAdjMark() > 0 
				&& quotaAdjustList.size() != quotaAdjustList.getDupeAdjMark()) {
			// For example, a mark of 3 with 2 adjustments returns true. A mark of 0 returns false
			// whatever the size.
			return true;				
		}
		return false;
	}	
	
	/**
	 * 生成换算编号
	 * @param quota
	 * @return int
	 */
	protected int genAdjustNo(Quota quota) {
		// The quota's root must be a Project, or the cast fails. The number is generated from the
		// quota definition and code.
		return ((Project)quota.getRoot()).getQuotaAdjustNoCreator()
		.getQuotaAdjustNo(quota.getQuotaDef(), quota.getCode());
	}
	/**
	 * @Title: resetQuotaNameIfModfied
	 * 恢复名称修改
	 * @param quota
	 */
	protected void resetQuotaNameIfModfied(Quota quota) {
		// 判断此定额是否有关联备忘录,有则修改名称
		QuotaMemento quotaMemoto = quota.getMemento(); 
		// Nothing changes when there is no memento or it holds no modified name.
		if(quotaMemoto == null || quotaMemoto.getModifyName() == null)
			return;
		quota.setName(quotaMemoto.getModifyName());
	}
	/**
	 * @Title: resetQuotaNameIfModfied
	 * 恢复定额名称
	 * @param quota
	 * @param modifyName 
	 */
	protected void resetQuotaNameIfModfied(Quota quota, String modifyName) {
		// A null or empty name leaves the current name unchanged.
		if(StringUtil.isStringEmptyOrNull(modifyName)) return;
		quota.setName(modifyName);
	}
	
	protected void resetAdjustNo(Quota quota, QuotaAdjustList quotaAdjustList) {
		// After this reset the dupe mark is 0, so needsRegenAdjustNo returns false until the mark
		// is set again.
		quota.recyleAdjNo();
		quotaAdjustList.setAdjustNo(0);
		quotaAdjustList.setDupeAdjMark(0);
	}
	
	

}
