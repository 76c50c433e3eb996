/*
 * Groups QuotaWrappers under a non-null specialty code and tracks one current SortLinker for the
 * group. addQuotaWrappers wraps each Quota and appends it, and it ignores null or empty input.
 * removeSortLinkers clears the linkers of every wrapper but leaves currentSortLinker as it is.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.cost.business.listing.Quota;

import java.util.ArrayList;
import java.util.List;

/**
 * 可调用包装类 列表
 * 
 * */
public class QuotaWrapperList {

	/**
	 * 专业编号
	 */
	private String specCode;

	/**
	 * 当前排序条件连接器
	 */
	private SortLinker currentSortLinker;

	/**
	 * 可调用包装类 列表
	 */
	private List<QuotaWrapper> lstQuotaWrappers = new ArrayList<>();

	public QuotaWrapperList(String specCode) {
		if(specCode == null) {
			throw new IllegalArgumentException("参数不能为null");
		}
		this.specCode = specCode;
	}

	public String getSpecCode() {
		return this.specCode;
	}

	public SortLinker getCurrentSortLinker() {
		return this.currentSortLinker;
	}

	public void setCurrentSortLinker(SortLinker currentSortLinker) {
		this.currentSortLinker = currentSortLinker;
	}

	/**
	 * Returns the live list, so changes made through it also change size().
	 */
	public List<QuotaWrapper> getQuotaWrappers() {
		return this.lstQuotaWrappers;
	}

	public void addQuotaWrappers(List<Quota> lstQuotas) {
		if(lstQuotas == null || lstQuotas.isEmpty()) {
			return;
		}
		for(Quota quota : lstQuotas) {
			// A null element makes the QuotaWrapper constructor throw IllegalArgumentException;
			// wrappers added before it stay in the list.
			QuotaWrapper quotaWrapper = new QuotaWrapper(quota);
			lstQuotaWrappers.add(quotaWrapper);
		}
	}
	
	public void removeSortLinkers() {
		if(!this.lstQuotaWrappers.isEmpty()) {
			for(QuotaWrapper quotaWrapper : lstQuotaWrappers) {
				quotaWrapper.removeSortLinkers();
			}
		}
	}
	
	public int size() {
		return lstQuotaWrappers.size();
	}
}
