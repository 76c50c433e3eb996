/*
 * Applies a set of coefficient adjustments, keyed by type, to a list of quotas and can undo them.
 * The constructor clones each quota's QuotaCoefAdjust as a backup before anything changes. execute
 * adds every coefficient to every quota, and undo resets each quota's coefficient map from its
 * backup.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaCoefAdjust;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModifyQuotaCoefCommand extends UndoableCommand {

	private List<Quota> quotas;
	private Map<String, Double> coefs;
	private String description;
	/**
	 * Pairs each quota with a clone of its adjustment taken at construction, or with null if it
	 * had none.
	 */
	private Tuples<Quota, QuotaCoefAdjust> tuples = Tuples.create();

	public ModifyQuotaCoefCommand(List<Quota> quotas, Map<String,Double> coefs) {
		this.quotas = quotas;
		this.coefs  = coefs;
		description = "批量修改定额系数";
		backUp();
	}

	private void backUp() {
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}
		for (Quota quota : quotas) {
			QuotaCoefAdjust quotaCoefAdjust = quota.getQuotaCoefAdjust();
			if (quotaCoefAdjust == null) {
				// A null backup is still stored, so undo visits this quota and resets its map from
				// null.
				tuples.add(quota, null);
				continue;
			}
			try {
				QuotaCoefAdjust oldQuotaCoefAdjust = quotaCoefAdjust.clone();
				tuples.add(quota, oldQuotaCoefAdjust);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Result execute() {

		// With no coefficients nothing is changed, and undo returns the same failure.
		if (CollectionUtil.isMapEmpty(coefs)) {
			return Result.fail("系数不存在");
		}

		for (Quota quota : quotas) {
			doAdjustCoef(quota);
		}

		return Result.ok();
	}

	@Override
	public Result undo() {

		if (CollectionUtil.isMapEmpty(coefs)) {
			return Result.fail("系数不存在");
		}

		Iterator<Tuple<Quota, QuotaCoefAdjust>> iterator = tuples.iterator();
		while (iterator.hasNext()) {
			Tuple<Quota, QuotaCoefAdjust> tuple = iterator.next();
			undoAdjustCoef(tuple.left(), tuple.right());
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	/**
	 * Each map entry becomes one addCoefAdjustByRCJTypoe call; for example, two entries applied to
	 * three quotas make six calls.
	 */
	private void doAdjustCoef(Quota quota) {
		Set<Map.Entry<String, Double>> entrySet = coefs.entrySet();
		for (Map.Entry<String, Double> entry : entrySet) {
			quota.addCoefAdjustByRCJTypoe(entry.getKey(), entry.getValue().doubleValue());
		}
	}

	private void undoAdjustCoef(Quota quota, QuotaCoefAdjust oldQuotaCoefAdjust) {
		Map<String, Double> oldCoefMap = oldQuotaCoefAdjust == null ? null : oldQuotaCoefAdjust.getCoefMap();
		QuotaCoefAdjust quotaCoefAdjust = quota.getQuotaCoefAdjust();
		// A quota that still has no adjustment object has nothing to reset.
		if (quotaCoefAdjust == null) {
			return;
		}
		quotaCoefAdjust.resetCoefMap(quota, oldCoefMap);
	}

}
