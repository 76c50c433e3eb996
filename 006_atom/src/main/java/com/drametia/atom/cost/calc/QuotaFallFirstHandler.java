/*
 * Adjusts a quota fall-first: fall effects are applied directly, then each direct content's
 * quantity expression is frozen to its fallen quantity. After that, the adjust list runs on the
 * new quantities. Numbering, pruning and zero-content removal then follow the same order as the
 * coefficient-first handler.
 */
package com.drametia.atom.cost.calc;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.FallEffectList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.support.tools.FormatUtil;

/**
 * 定额下返优化先下返后按新引入量调增系数
 */
public class QuotaFallFirstHandler extends CommonQuotaAdjustHandler {

	@Override
	public void doAdjust(Quota quota) throws BusinessException {
		String mofidyName = restoreAndBackup(quota);

		FallEffectList fallEffectList = quota.getFallEffectList();
		if (fallEffectList != null) {
			// doFallEffectDirect runs before any coefficient is applied, which is what makes this
			// strategy fall-first.
			fallEffectList.doFallEffectDirect(quota);
		}
		// 下返后同步子目人材机的量表达式
		syncContentQtyExp(quota);

		// 先下返后乘系数
		QuotaAdjustList quotaAdjustList = quota.getQuotaAdjustList();
		// The adjust list is read without a null check, so a quota reaching this handler must have
		// one.
		if (!quotaAdjustList.hasAdjusts()) {
			// 调增列表没有调增记录 退化没有调增
			resetAdjustNo(quota, quotaAdjustList);
		} else {
			// Runs the base class two-argument doAdjust on the quota.
			doAdjust(quota, quotaAdjustList);
			if (!quotaAdjustList.hasAdjusts()) {
				// 调增列表没有调增记录 退化没有调增
				resetAdjustNo(quota, quotaAdjustList);
			} else {
				// 判断之前有没有调增码 若无就分配
				if (quotaAdjustList.getAdjustNo() == 0) {
					// An existing nonzero number is kept; a new one is allocated only when it is
					// 0.
					int adjustNo = genAdjustNo(quota);
					quotaAdjustList.setAdjustNo(adjustNo);
				}
			}
		}

		resetQuotaNameIfModfied(quota, mofidyName);

		removeAdjustsIfUnableToRun(quotaAdjustList);

		if (!quotaAdjustList.hasAdjusts()) {
			// 调增列表没有调增记录 退化没有调增
			resetAdjustNo(quota, quotaAdjustList);
		} else {
			if (needsRegenAdjustNo(quotaAdjustList)) {
				quota.recyleAdjNo();
				int adjustNo = genAdjustNo(quota);
				quotaAdjustList.setAdjustNo(adjustNo);
				quotaAdjustList.setDupeAdjMark(0);
			}
		}

		// 本身就是0的内容也需要删除
		removeZeroContent(quota);
	}

	private void syncContentQtyExp(Quota quota) {
		if (!quota.hasChildren()) {
			return;
		}
		// 只更新直接子项，不递归
		for (BaseItem item : quota.getChildren()) {
			if (item instanceof Content) {
				Content content = (Content) item;
				// The quantity without coefficient becomes the literal quantity expression, and
				// the fall-effect expression is cleared, so adjustment works from the fallen
				// quantity.
				content.updateQtyExp(FormatUtil.roundDecimal(content.getAllQtyWithoutCoef(), -7));
				content.clearFallEffectExpr();
			}
		}
	}
}
