/*
 * Holds the audited side of a material: provider, unit price and four quantity buckets, each a
 * MaterialUsage read per bill id. Quantity totals add the buckets for one bill and round to
 * DISPLAY_DEC; one total leaves out the SPT bucket and one includes it. The audited total price
 * multiplies the price by the total without SPT. Writers add to or clear a bucket by a flag
 * string, mergeUsage adds another audit's buckets into this one, and isEmpty tells whether any
 * audited value is set.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Map;
import java.util.Set;

/**
 * 材料审核数据
 */
public class MaterialAudit implements Cloneable {

	/**
	 * 材料供应方
	 */
	private MateProvider auditProvider;

	private double auditPrice;

	private MaterialUsage auditDirectUsage = new MaterialUsage();

	private MaterialUsage auditBCPUsage = new MaterialUsage();

	private MaterialUsage auditJXUsage = new MaterialUsage();

	private MaterialUsage auditSPTUsage = new MaterialUsage();
	
	/**
	 * Precision passed to FuncMath.roundFloatTo for every quantity total; the price total uses -2
	 * instead.
	 */
	protected static int DISPLAY_DEC = -3;

	public MaterialAudit() {
		auditProvider = MateProvider.PARTY_B;
	}

	@Override
	public MaterialAudit clone() throws CloneNotSupportedException {
		// super.clone leaves the four usage fields pointing at this object's buckets, so the clone
		// gets new MaterialUsage objects filled by mergeUsage; without this, edits to one copy's
		// usage would show in the other.
		MaterialAudit mAudit = (MaterialAudit) super.clone();
		mAudit.auditDirectUsage = new MaterialUsage();
		mAudit.auditBCPUsage = new MaterialUsage();
		mAudit.auditJXUsage = new MaterialUsage();
		mAudit.auditSPTUsage = new MaterialUsage();
		mAudit.auditDirectUsage.mergeUsage(this.auditDirectUsage);
		mAudit.auditBCPUsage.mergeUsage(this.auditBCPUsage);
		mAudit.auditSPTUsage.mergeUsage(this.auditSPTUsage);
		mAudit.auditJXUsage.mergeUsage(this.auditJXUsage);
		return mAudit;
	}

	public double getAuditPrice() {
		return auditPrice;
	}

	public void setAuditPrice(double auditPrice) {
		this.auditPrice = auditPrice;
	}

	public double getAuditTotalPrice(long billId) {
		// For example, a price of 12.5 and a bill quantity of 4 give 50 before rounding; SPT usage
		// is not part of the quantity.
		return FuncMath.roundFloatTo(auditPrice*this.getAuditAllQty(billId), -2);
	}
	public MateProvider getAuditProvider() {
		return auditProvider;
	}

	public void setAuditProvider(MateProvider auditProvider) {
		// Null cannot clear the provider; null and the current value are both ignored.
		if (auditProvider == null || auditProvider == this.auditProvider)
			return;
		this.auditProvider = auditProvider;
	}

	public String getMateProvName() {
		if (auditProvider == null)
			return null;
		return auditProvider.getName();
	}

	

	public double getAuditAllQty(long billId) {
		return FuncMath.roundFloatTo(auditDirectUsage.getQty(billId) + auditBCPUsage.getQty(billId) + auditJXUsage.getQty(billId), DISPLAY_DEC);
	}

	
	//包含 SPT 用量的合计数量
	public double getAuditSumQty(long billId) {
		// Same as getAuditAllQty plus the SPT bucket.
		return FuncMath.roundFloatTo(auditDirectUsage.getQty(billId) + auditBCPUsage.getQty(billId) + auditSPTUsage.getQty(billId)+auditJXUsage.getQty(billId), DISPLAY_DEC);
	}

	
	public void addAuditDirectUsage(String flag, double qty) {
		// Entries with an empty or null flag are dropped silently; the same guard applies to every
		// add method.
		if (StringUtil.isStringEmptyOrNull(flag))
			return;
		this.auditDirectUsage.addQty(flag, qty);
	}

	public void clearAuditDirectUsage() {
		auditDirectUsage.clearUsage();
	}

	public void addAuditBCPUsage(String flag, double qty) {
		if (StringUtil.isStringEmptyOrNull(flag))
			return;
		this.auditBCPUsage.addQty(flag, qty);
	}
	
	public void addAuditJXUsage(String flag, double qty) {
		if (StringUtil.isStringEmptyOrNull(flag))
			return;
		this.auditJXUsage.addQty(flag, qty);
	}

	public void clearAuditBCPUsage() {
		auditBCPUsage.clearUsage();
	}
	
	public void clearAuditJXUsage() {
		auditJXUsage.clearUsage();
	}
	
	public void addAuditSPTUsage(String flag, double qty) {
		if (StringUtil.isStringEmptyOrNull(flag))
			return;
		this.auditSPTUsage.addQty(flag, qty);
	}

	public void clearAuditSPTUsage() {
		auditSPTUsage.clearUsage();
	}

	public void mergeUsage(MaterialAudit otherAudit) {
		if (otherAudit == null)
			return;

		this.auditDirectUsage.mergeUsage(otherAudit.auditDirectUsage);
		this.auditBCPUsage.mergeUsage(otherAudit.auditBCPUsage);
		this.auditSPTUsage.mergeUsage(otherAudit.auditSPTUsage);
		this.auditJXUsage.mergeUsage(otherAudit.auditJXUsage);
	}

	public boolean isEmpty() {
		// Any non-null provider, a non-zero price or any bucket with a non-zero quantity makes the
		// audit non-empty.
		if (auditProvider instanceof MateProvider || auditPrice != 0 || !isUsageEmpty(auditDirectUsage)
				|| !isUsageEmpty(auditBCPUsage) || !isUsageEmpty(auditSPTUsage) || !isUsageEmpty(auditJXUsage))
			return false;
		return true;
	}

	protected boolean isUsageEmpty(MaterialUsage usage) {
		if (usage == null)
			return true;
		Map<Long, Double> usageMapping = usage.getUsageMapping();
		Set<Map.Entry<Long, Double>> entrySet = usageMapping.entrySet();
		for (Map.Entry<Long, Double> entry : entrySet) {
			Double value = entry.getValue();
			// Null entries are skipped, so a usage holding only nulls and zeros counts as empty,
			// as does a null usage.
			if (value == null)
				continue;
			if (!NumberUtil.doubleIsZero(value))
				return false;
		}
		return true;
	}

	public MaterialUsage getAuditDirectUsage() {
		return auditDirectUsage;
	}

	public MaterialUsage getAuditBCPUsage() {
		return auditBCPUsage;
	}

	public MaterialUsage getAuditSPTUsage() {
		return auditSPTUsage;
	}

	public void setAuditDirectUsage(MaterialUsage auditDirectUsage) {
		this.auditDirectUsage = auditDirectUsage;
	}

	public void setAuditBCPUsage(MaterialUsage auditBCPUsage) {
		this.auditBCPUsage = auditBCPUsage;
	}

	public void setAuditSPTUsage(MaterialUsage auditSPTUsage) {
		this.auditSPTUsage = auditSPTUsage;
	}

	public MaterialUsage getAuditJXUsage() {
		return auditJXUsage;
	}

	public void setAuditJXUsage(MaterialUsage auditJXUsage) {
		this.auditJXUsage = auditJXUsage;
	}

}
