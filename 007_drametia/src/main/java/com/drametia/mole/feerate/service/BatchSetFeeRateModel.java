/*
 * Carries the input for a batch fee-rate change: the code/value options, and whether the values
 * are absolute rates or percentages of the default or current rate.
 */
package com.drametia.mole.feerate.service;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;

/**
 * 批量设置费率的数据：各费率编码的设置值及设置方式
 */
public class BatchSetFeeRateModel {

	/** 费率编码与设置值 */
	private final List<FeeRateDictOption> items;

	/** 设置值是否为百分比（按基数的百分之几计算），否则为费率本身 */
	private boolean calculateByPercent;

	/** 按百分比计算时是否以默认费率为基数，否则以当前费率为基数 */
	private boolean countByDefault = true;

	/** 是否同时设置独立取费的分部 */
	private boolean setFeeAlone;

	public BatchSetFeeRateModel(List<FeeRateDictOption> items) {
		// A null list becomes an empty list, so getItems never returns null. The list passed in is
		// kept as is, not copied, so the caller's later changes are visible here.
		this.items = items == null ? new ArrayList<FeeRateDictOption>() : items;
	}

	public List<FeeRateDictOption> getItems() {
		return items;
	}

	public boolean isCalculateByPercent() {
		return calculateByPercent;
	}

	public void setCalculateByPercent(boolean calculateByPercent) {
		this.calculateByPercent = calculateByPercent;
	}

	public boolean isCountByDefault() {
		return countByDefault;
	}

	public void setCountByDefault(boolean countByDefault) {
		this.countByDefault = countByDefault;
	}

	public boolean isSetFeeAlone() {
		return setFeeAlone;
	}

	public void setSetFeeAlone(boolean setFeeAlone) {
		this.setFeeAlone = setFeeAlone;
	}
}
