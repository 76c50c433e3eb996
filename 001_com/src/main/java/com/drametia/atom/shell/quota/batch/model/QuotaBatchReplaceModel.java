/*
 * Holds one row of the batch replacement grid: the existing quota, the candidate new quota or a
 * list of them, its quantity, a remark of marker texts and a chapter and option pair.
 */
package com.drametia.atom.shell.quota.batch.model;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;

import java.util.List;

public class QuotaBatchReplaceModel {
	/* 默认选择 */
	private boolean checked;

	/* 老定额 */
	private Quota oldQuota;

	/* 新定额 */
	private QuotaDataModel newQuota;
	/* 新定额集合 例如：定额调整辅助 沟槽 */
	private List<QuotaReplaceModel> lstNewQuota;

	/* 新定额的工程量 */
	private double newQty;

	/* 新定额的备注信息--包括在本工程的定额库中未发现、定额名称、单位不一致、定额id重复等 */
	private String remark;

	/* 新定额的章节 */
	private String fallEffectChapter;

	/* 新定额的章节下选项 */
	private String fallEffectOption;

	/**
	 * The remark is searched by substring in the filter and label provider, so it may hold several
	 * markers at once.
	 */
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public Quota getOldQuota() {
		return oldQuota;
	}

	/**
	 * oldQuota must not be null; its chapter and options are copied now, so calling this again
	 * overwrites any values set through setFallEffectChapter or setFallEffectOption.
	 */
	public void setOldQuota(Quota oldQuota) {
		this.oldQuota = oldQuota;
		this.fallEffectChapter = oldQuota.getFallEffectChapter();
		this.fallEffectOption = oldQuota.getFallEffectOptions();
	}

	public QuotaDataModel getNewQuota() {
		return newQuota;
	}

	public void setNewQuota(QuotaDataModel newQuota) {
		this.newQuota = newQuota;
	}

	public double getNewQty() {
		return newQty;
	}

	/**
	 * Stays 0.0 until set; the grid shows it only when a new quota is present.
	 */
	public void setNewQty(double newQty) {
		this.newQty = newQty;
	}

	public String getFallEffectChapter() {
		return fallEffectChapter;
	}

	public void setFallEffectChapter(String fallEffectChapter) {
		this.fallEffectChapter = fallEffectChapter;
	}

	public String getFallEffectOption() {
		return fallEffectOption;
	}

	public void setFallEffectOption(String fallEffectOption) {
		this.fallEffectOption = fallEffectOption;
	}

	public List<QuotaReplaceModel> getLstNewQuota() {
		return lstNewQuota;
	}

	/**
	 * The list is stored as given, not copied.
	 */
	public void setLstNewQuota(List<QuotaReplaceModel> lstNewQuota) {
		this.lstNewQuota = lstNewQuota;
	}

}
