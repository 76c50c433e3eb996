package com.drametia.hyplat.model;

/**
 * 分页查询的请求：要取的页（从 1 开始）与每页条数。
 */
public interface IRequestPage {

	/**
	 * 要取的页，从 1 开始。
	 */
	int getCurrentPage();

	/**
	 * 每页条数。
	 */
	int getPageSize();
}
