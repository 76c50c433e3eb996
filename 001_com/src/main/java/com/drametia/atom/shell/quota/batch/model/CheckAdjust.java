/*
 * Wraps one quota adjustment with its display text and a check flag for the apply-to-same-quota
 * list. The flag starts false.
 */
package com.drametia.atom.shell.quota.batch.model;

import com.drametia.atom.cost.business.listing.QuotaAdjust;

/**
 * 应用到相同定额时的一条换算:定额的换算,显示的名称(换算说明),是否勾选应用。
 */
public class CheckAdjust {

	/**
	 * Held by reference; setCheck and setName never change the adjustment itself.
	 */
	private QuotaAdjust quotaAdjust;

	private String name;

	private boolean check;

	public QuotaAdjust getQuotaAdjust() {
		return quotaAdjust;
	}

	public void setQuotaAdjust(QuotaAdjust quotaAdjust) {
		this.quotaAdjust = quotaAdjust;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
