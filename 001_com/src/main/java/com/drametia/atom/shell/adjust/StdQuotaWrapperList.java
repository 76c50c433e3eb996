/*
 * Holds the quota wrappers for one spec code, together with an optional adjustment model. The
 * batch grid uses its list directly as viewer input.
 */
package com.drametia.atom.shell.adjust;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 定额标准换算列表
 */
public class StdQuotaWrapperList {
	private String specCode;
	private StdAdjustDataModel stdAdjustDataModel;
	/**
	 * getQuotaWrappers hands this list out directly, so callers see and share later additions.
	 */
	private List<StdQuotaWrapper> lstQuotaWrappers = new ArrayList<StdQuotaWrapper>();

	public StdQuotaWrapperList(String specCode) {
		if (specCode == null) {
			throw new IllegalArgumentException("参数不能为null");
		}
		this.specCode = specCode;

	}

	public String getSpecCode() {
		return specCode;
	}

	public StdAdjustDataModel getStdAdjustDataModel() {
		return stdAdjustDataModel;
	}

	public void setStdAdjustDataModel(StdAdjustDataModel stdAdjustDataModel) {
		this.stdAdjustDataModel = stdAdjustDataModel;
	}

	public List<StdQuotaWrapper> getQuotaWrappers() {
		return lstQuotaWrappers;
	}

	/**
	 * Appends one wrapper per quota without removing duplicates; a null or empty list is ignored,
	 * but a null element throws IllegalArgumentException.
	 */
	public void addQuotaWrappers(List<Quota> lstQuotas) {
		if (lstQuotas == null || lstQuotas.isEmpty()) {
			return;
		}
		for (Quota quota : lstQuotas) {
			StdQuotaWrapper quotaWrapper = new StdQuotaWrapper(quota);
			lstQuotaWrappers.add(quotaWrapper);
		}
	}

	public int size() {
		return lstQuotaWrappers.size();
	}
}
