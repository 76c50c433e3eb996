/*
 * Rewrites the quantity expressions of each listing and its quotas. In listing pattern, a listing
 * is locked to its contract values and each quota's quantity is expressed as its share of the
 * listing's contract quantity. Otherwise, and always for "项" listings under a StepCost, the
 * listing is unlocked and all the expressions are zeroed.
 */
package com.drametia.mole.molemanager.createproject.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * <B>Class</B> ResetCostItemQtyTransHandler
 * <p>
 * 说明：重置清单及定额的工程量表达式
 */
public class ResetCostItemQtyTransHandler extends AbsBaseItemTransHandler {

	/**
	 * When this is false, every listing takes the handleQuotaModel path.
	 */
	private boolean isListingPattern;

	public ResetCostItemQtyTransHandler(boolean isListingPattern) {
		this.isListingPattern = isListingPattern;
	}

	@Override
	protected boolean canProc(BaseItem item) {
		return item instanceof Listing;
	}

	@Override
	protected boolean doHandler(BaseItem item) {
		if(!(item instanceof Listing)){
			return true;
		}
		Listing listing = (Listing)item;
		if(!needSetUnLock(listing) && isListingPattern){
			PSConstantUtil.setListingLockConstract(listing, true);
			//清单合同工程量为0时按1处理，定额工程量按与清单合同工程量的比例表示
			Double lHTQty = PSConstantUtil.getDoubleValue(listing, "HT", "QTY");
			if(lHTQty == null){
				// With no contract quantity, the listing stays locked and no expression is
				// changed.
				return false;
			}
			// A contract quantity of zero is treated as 1 to avoid dividing by zero. For example,
			// quota quantity 2.5 under listing quantity 10 gives an expression like "2.5*QDL/10",
			// while under listing quantity 0 it gives "2.5*QDL/1".
			String lHtQ = StringUtil.formatDecimalByDef(NumberUtil.doubleIsZero(lHTQty) ? 1 : lHTQty);
			List<Quota> quotas = listing.getChildrenByClass(Quota.class);
			if(!CollectionUtil.isEmpty(quotas)){
				for(Quota quota : quotas){
					Double qQ = PSConstantUtil.getDoubleValue(quota, "HT", "QTY");
					// Quotas with no contract quantity, or a zero one, keep their current quantity
					// and ratio.
					if(qQ ==null ||NumberUtil.doubleIsZero(qQ)){
						continue;
					}
					String qExpression = StringUtil.formatDecimalByDef(qQ);
					qExpression = qExpression + "*QDL" + "/" + lHtQ;
					quota.setQty(qExpression);
					//重置子项比例
					quota.setQtySumRatio(1);
				}
			}
			listing.setQtyExpr("0");
			return true;
		}
		return handleQuotaModel(listing);
	}
	
	/**
	 * Unlocks the listing and sets its own quantity expression, and those of all its quotas, to
	 * "0". It returns false, whereas the locked path returns true.
	 */
	private boolean handleQuotaModel(Listing listing){
		PSConstantUtil.setListingLockConstract(listing, false);
		List<Quota> quotas = listing.getChildrenByClass(Quota.class);
		if(!CollectionUtil.isEmpty(quotas)){
			for(Quota quota : quotas){
				quota.setQtyExpr("0");
			}
		}
		listing.setQtyExpr("0");
		return false;
	}
	
	/**
	 * 判断是否不锁定：位于StepCost下且计量单位为“项”的清单。
	 * @param listing
	 * @return
	 */
	private boolean needSetUnLock(Listing listing){
		StepCost owner = listing.getOwnerByClass(StepCost.class);
		if(owner != null && StringUtil.sameStr("项", listing.getCalcUnit())){
			return true;
		}
		return false;
	}

	
}
