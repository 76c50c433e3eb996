/*
 * A CostItem subclass that also keeps a separate Quota reference, a check flag that starts false,
 * and a free-text remark.
 */
package com.drametia.atom.shell.quota.batch.model;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;

/**
 * 应用到相同定额时的一行:工程中的一条定额,是否勾选应用,及备注。
 */
public class CheckQuota extends CostItem {

	/**
	 * A separate object from this row; the CostItem fields inherited here are not the quota's own.
	 */
	private Quota quota;

	private boolean check;

	private String remark;

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
