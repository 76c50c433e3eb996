/*
 * Rewrites the quantity of each quota under the given listings as an expression that scales the
 * quota's own HT quantity against the listing's HT quantity, and sets the quota's summary ratio to
 * 1. The constructor saves every quota's quantity and ratio as one string per quota, so undo
 * restores the values held when the command was built. Neither execute nor undo triggers a
 * recalculation.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class BatchLockLisingSetQuotaQtyCommand extends UndoableCommand {

	private List<Listing> listings;
	/**
	 * Stores each quota's original quantity and summary ratio joined by an underscore; for
	 * example, a quantity of 3 and a ratio of 1.0 become "3_1.0". Undo splits on that underscore
	 * to restore both values.
	 */
	private Map<Quota, String> quota2Expres;
	private IProgressSettlementService psService;
	
	public BatchLockLisingSetQuotaQtyCommand(List<Listing> listings) {
		this.listings = listings;
		// 进度结算服务
		psService = ServiceFactory.createService(IProgressSettlementService.class);
		backupStatus();
	}
	
	private void backupStatus() {
		if (CollectionUtil.isEmpty(listings)) {
			return;
		}
		quota2Expres = new HashMap<Quota, String>();
		for (Listing listing : listings) {
			backQuota(listing);
		}
	}
	
	private void backQuota(Listing listing) {
		List<Quota> quotas = listing.getChildrenByClass(Quota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}
		for (Quota quota : quotas) {
			String expre = new StringBuilder().append(quota.getQty()).append("_").
					append(quota.getQtySumRatio()).toString();
			quota2Expres.put(quota, expre);
		}
	}
	
	@Override
	public Result execute() {
		if (CollectionUtil.isEmpty(listings)) {
			return Result.ok();
		}
		for (Listing listing : listings) {
			double price = psService.getContractDoubleProp(listing, "PRICE");
			// Listings with a zero contract price are left untouched.
			if (NumberUtil.doubleIsZero(price)) {
				continue;
			}
			Double lHTQty = PSConstantUtil.getDoubleValue(listing, "HT", "QTY");
			if (lHTQty == null) { // 还没进行工程算量
				continue;
			}
			List<Quota> quotas = listing.getChildrenByClass(Quota.class);
			if (CollectionUtil.isEmpty(quotas)) {
				continue;
			}
			for (Quota quota : quotas) {
				Double qQ = PSConstantUtil.getDoubleValue(quota, "HT", "QTY");
				// Quotas without a nonzero HT quantity keep their current expression.
				if (qQ == null || NumberUtil.doubleIsZero(qQ)) {
					continue;
				}
				// 根据当前工程算量数量调整定额的算量
				String qExpression = StringUtil.formatDecimalByDef(qQ);
				// For a quota HT quantity of 4 and a listing HT quantity of 2.0, this yields the
				// formatted 4 followed by "*QDL/2.0". The listing quantity is appended as a raw
				// Double, not passed through the formatter.
				qExpression = new StringBuilder().append(qExpression).
						append("*QDL").append("/").append(lHTQty).toString();
				quota.setQty(qExpression);
				quota.setQtySumRatio(1D);
			}
		}
		return Result.ok();
	}

	@Override
	public Result undo() {
		if (CollectionUtil.isMapEmpty(quota2Expres)) {
			return Result.ok();
		}
		for (Map.Entry<Quota, String> map : quota2Expres.entrySet()) {
			Quota quota = map.getKey();
			String value = map.getValue();
			String[] values = value.split("_");
			quota.setQty(values[0]);
			quota.setQtySumRatio(Double.valueOf(values[1]));
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "批量调整定额用量";
	}

}
