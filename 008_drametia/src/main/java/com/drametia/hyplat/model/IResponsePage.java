package com.drametia.hyplat.model;

/**
 * 分页查询结果的页信息。
 */
public interface IResponsePage {

	/**
	 * 本页，从 1 开始。
	 */
	int getCurrentPage();

	/**
	 * 每页条数。
	 */
	int getPageSize();

	/**
	 * 符合条件的总条数。
	 */
	int getTotalCount();

	/**
	 * 总页数（总条数为 0 时为 0）。
	 */
	int getTotalPage();
}
