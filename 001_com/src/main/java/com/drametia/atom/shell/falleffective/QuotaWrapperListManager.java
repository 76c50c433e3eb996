/*
 * Holds every QuotaWrapperList created through addQuotaWrapperList, plus one list that callers
 * mark as current.
 */
package com.drametia.atom.shell.falleffective;

import java.util.ArrayList;
import java.util.List;

/**
 * 可调用包装类 总列表 管理
 * 
 * */
public class QuotaWrapperListManager {
	
	/**
	 * 当前可调用列表 列表
	 * */
	private QuotaWrapperList currentQuotaWrapperList;

	/**
	 * 可调用包装类 列表
	 */
	private List<QuotaWrapperList> lstQuotaWrapperLists = new ArrayList<>();

	public QuotaWrapperList getCurrentQuotaWrapperList() {
		return this.currentQuotaWrapperList;
	}

	public void setCurrentQuotaWrapperList(QuotaWrapperList currentQuotaWrapperList) {
		this.currentQuotaWrapperList = currentQuotaWrapperList;
	}

	public List<QuotaWrapperList> getQuotaWrapperLists() {
		return lstQuotaWrapperLists;
	}

	/**
	 * Appends a new list without checking for an existing one with the same code, and does not
	 * make it current; a null specCode throws before anything is added.
	 */
	public QuotaWrapperList addQuotaWrapperList(String specCode) {
		QuotaWrapperList quotaWrapperList = new QuotaWrapperList(specCode); 
		lstQuotaWrapperLists.add(quotaWrapperList);
		return quotaWrapperList;
	}
	
}
