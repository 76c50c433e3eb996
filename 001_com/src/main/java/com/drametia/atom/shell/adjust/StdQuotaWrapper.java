/*
 * Wraps one quota with a flag telling whether a given standard adjustment has already been applied
 * to it. doneExec scans the quota's adjustment list and stores the result in that flag, which the
 * batch grid reads when it decides which rows to check.
 */
package com.drametia.atom.shell.adjust;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 定额标准换算对象
 */
public class StdQuotaWrapper {
	private Quota quota;
	private boolean isExec;

	public boolean isExec() {
		return isExec;
	}

	public void setExec(boolean isExec) {
		this.isExec = isExec;
	}

	public StdQuotaWrapper(Quota quota) {
		if (quota == null) {
			throw new IllegalArgumentException("参数不能为null");
		}
		this.quota = quota;
	}

	public Quota getQuota() {
		return quota;
	}

	public String getCode() {
		return quota.getCode();
	}

	/**
	 * Stores and returns true on the first matching adjustment; if none match, the flag ends
	 * false. An empty list returns false and keeps the previous flag.
	 */
	public boolean doneExec(StdAdjustDataModel currentModel) {
		List<QuotaAdjust> adjList = getQuota().getQuotaAdjustList().getAdjList();
		if (CollectionUtil.isEmpty(adjList)) {
			return false;
		}
		for (QuotaAdjust quotaAdjust : adjList) {
			if (isExec(quotaAdjust, currentModel)) {
				setExec(true);
				return true;
			}
			setExec(false);
		}
		return false;
	}

	private boolean isExec(QuotaAdjust quotaAdjust, StdAdjustDataModel currentModel) {
		String expr = currentModel.getExpr();
		// 表达式中包含{
		if (expr.contains("{")) {
			// 名称相同
			return quotaAdjust.getStdAdjName().equalsIgnoreCase(currentModel.getName());
		}
		// 表达式中不包含{
		else {
			// 表达式组合相同，名称相同
			if (quotaAdjust.getAdjExpr().replaceAll("_\\d+", "").equalsIgnoreCase(expr.replace("/", ";")) && quotaAdjust.getStdAdjName().equalsIgnoreCase(currentModel.getName())) {
				return true;
			}
			return false;
		}
	}
}
