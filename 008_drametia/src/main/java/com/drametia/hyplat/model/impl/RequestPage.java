/*
 * Mutable paging request that defaults to page 1 with DEFAULT_PAGE_SIZE rows per page.
 */
package com.drametia.hyplat.model.impl;

import com.drametia.hyplat.model.IRequestPage;

/**
 * 分页查询的请求。默认取第 1 页，每页 {@link #DEFAULT_PAGE_SIZE} 条。
 */
public class RequestPage implements IRequestPage {

	/** 默认每页条数 */
	public static final int DEFAULT_PAGE_SIZE = 20;

	private int pageSize = DEFAULT_PAGE_SIZE;

	private int currentPage = 1;

	public RequestPage() {
	}

	/**
	 * @param pageSize 每页条数
	 * @param currentPage 要取的页，从 1 开始
	 */
	public RequestPage(int pageSize, int currentPage) {
		// Values are kept exactly as given, with no range check, so zero or negative numbers are
		// stored too.
		this.pageSize = pageSize;
		this.currentPage = currentPage;
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	@Override
	public String toString() {
		// Example: "page 2 size 20".
		return "page " + currentPage + " size " + pageSize;
	}
}
