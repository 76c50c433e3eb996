/*
 * Holds one rule of a batch replacement scheme: the operation (Replace, Delete or Modify) and the
 * source and target quota it works on, as a plain bean with no checks between the fields.
 */
package com.drametia.atom.shell.quota.batch.model;

public class QuotaBacthReplaceSchemeItem {
	private QuotaBacthReplaceOperateEnum operate;
	private QuotaForBatchReplace sourceQuota;
	private QuotaForBatchReplace targetQuota;

	public QuotaBacthReplaceOperateEnum getOperate() {
		return operate;
	}

	public void setOperate(QuotaBacthReplaceOperateEnum operate) {
		this.operate = operate;
	}

	public QuotaForBatchReplace getSourceQuota() {
		return sourceQuota;
	}

	public void setSourceQuota(QuotaForBatchReplace sourceQuota) {
		this.sourceQuota = sourceQuota;
	}

	public QuotaForBatchReplace getTargetQuota() {
		return targetQuota;
	}

	public void setTargetQuota(QuotaForBatchReplace targetQuota) {
		this.targetQuota = targetQuota;
	}

	
	
}
