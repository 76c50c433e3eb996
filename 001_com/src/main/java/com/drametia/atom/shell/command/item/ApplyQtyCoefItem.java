/*
 * Carries the choices made in the batch quantity-coefficient dialog to the command that applies
 * them. These are which of listings and quotas to touch, the items themselves, the coefficient,
 * and whether it multiplies, divides or replaces the current value. It only holds state, and every
 * field is set and read through plain accessors.
 */
package com.drametia.atom.shell.command.item;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.progress.IProgressTool;

import java.util.List;

/**
 * 批量调整工程量系数对话框封装<br>
 * 对话框填好后交给 ApplyQtyCoefCommand / SettingQtyCommand 执行。
 */
public class ApplyQtyCoefItem {

	/** 是否应用到清单 */
	private boolean applyToListing;
	/** 是否应用到定额 */
	private boolean applyToQuota;
	/**
	 * The listings and quotas are stored as the caller passes them, so later changes made through
	 * the caller's lists show here.
	 */
	private List<Listing> listings;
	private List<Quota> quotas;
	/** 调整的系数 */
	private double value;
	/** 调整类别 */
	private String operation;
	/**
	 * Progress reporter handed on to the command; it stays null until it is set.
	 */
	private IProgressTool progressTool;
	/** 是否按系数乘除（否则直接设置为该系数） */
	private boolean mulCoef = true;
	/** 乘（true）还是除（false）系数 */
	private boolean mul = true;

	public boolean isApplyToListing() {
		return applyToListing;
	}

	public void setApplyToListing(boolean applyToListing) {
		this.applyToListing = applyToListing;
	}

	public boolean isApplyToQuota() {
		return applyToQuota;
	}

	public void setApplyToQuota(boolean applyToQuota) {
		this.applyToQuota = applyToQuota;
	}

	public List<Listing> getListings() {
		return listings;
	}

	public void setListings(List<Listing> listings) {
		this.listings = listings;
	}

	public List<Quota> getQuotas() {
		return quotas;
	}

	public void setQuotas(List<Quota> quotas) {
		this.quotas = quotas;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public IProgressTool getProgressTool() {
		return progressTool;
	}

	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

	/**
	 * Both mulCoef and mul default to true, so an item whose flags are never set multiplies by
	 * value.
	 */
	public boolean isMulCoef() {
		return mulCoef;
	}

	public void setMulCoef(boolean mulCoef) {
		this.mulCoef = mulCoef;
	}

	public boolean isMul() {
		return mul;
	}

	public void setMul(boolean mul) {
		this.mul = mul;
	}
}
