/*
 * Adjusts a quota by applying coefficient adjustments before fall effects. The steps are: restore
 * and back up the quota, add the material fall effect, run the adjust list, assign or clear the
 * adjust number, and apply the fall effect. Afterwards it restores the name, prunes adjustments
 * that cannot run, regenerates the number if needed and drops zero contents.
 */
package com.drametia.atom.cost.calc;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.FallEffectList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;

/**
 * 定额调增系数优先调整策略
 */
public class QuotaAdjFirstHandler extends CommonQuotaAdjustHandler {

	@Override
	protected void doAdjust(Quota quota) throws BusinessException {

		String modifyName = restoreAndBackup(quota);

		FallEffectList fallEffectList = quota.getFallEffectList();
		if (fallEffectList != null) {
			// The material fall effect is added before adjustment, while the fall effect itself is
			// applied only after it.
			fallEffectList.doAddMaterialFallEffect(quota);
		}

		QuotaAdjustList quotaAdjustList = quota.getQuotaAdjustList();
		// 具有调整列表才去调整
		if (quotaAdjustList != null) {
			// An empty list skips doAdjust and only resets the number.
			if (quotaAdjustList.getAdjList().isEmpty()) {
				// 调增列表没有调增记录 退化没有调增
				resetAdjustNo(quota, quotaAdjustList);
			} else {
				quotaAdjustList.doAdjust(quota);

				// doAdjust can leave the list empty, so the check is repeated.
				if (quotaAdjustList.getAdjList() == null || quotaAdjustList.getAdjList().isEmpty()) {
					// 调增列表没有调增记录 退化没有调增
					resetAdjustNo(quota, quotaAdjustList);
				} else {
					// 具有调增记录 再看看调增编号是否已经存在 如果没有就分配
					if (quotaAdjustList.getAdjustNo() == 0) {
						int adjustNo = getAdjustNo(quota);
						quotaAdjustList.setAdjustNo(adjustNo);
					}
				}
			}
		}
		if (fallEffectList != null) {
			fallEffectList.doFallEffect(quota);
		}

		resetQuotaNameIfModfied(quota, modifyName);

		removeAdjustsIfUnableToRun(quotaAdjustList);

		if (quotaAdjustList != null) {
			// If pruning emptied the list, the quota's number is recycled and both the number and
			// the dupe mark are zeroed.
			if (quotaAdjustList.getAdjList().isEmpty()) {
				// 调增列表没有调增记录 退化没有调增
				resetAdjustList(quota, quotaAdjustList);
			} else {
				if (needsRegenAdjustNo(quotaAdjustList)) {
					quota.recyleAdjNo();
					int adjustNo = getAdjustNo(quota);
					quotaAdjustList.setAdjustNo(adjustNo);
					quotaAdjustList.setDupeAdjMark(0);
				}
			}
		}

		// 本身就是0的内容也需要删除
		removeZeroContent(quota);
	}

	private int getAdjustNo(Quota quota) {
		// The number comes from the project's creator, keyed by quota definition and code, so the
		// quota's root must be a Project.
		return ((Project) quota.getRoot()).getQuotaAdjustNoCreator().getQuotaAdjustNo(quota.getQuotaDef(),
				quota.getCode());
	}

	private void resetAdjustList(Quota quota, QuotaAdjustList quotaAdjustList) {
		quota.recyleAdjNo();
		quotaAdjustList.setAdjustNo(0);
		quotaAdjustList.setDupeAdjMark(0);
	}

}
