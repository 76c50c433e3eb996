package com.drametia.hyplat.model;

/**
 * 分页查询的结果：本页的数据与页信息。
 */
public interface IResponseDataNPage {

	/**
	 * 本页的数据（通常是列表）。
	 */
	Object getData();

	/**
	 * 页信息。
	 */
	IResponsePage getResponsePage();
}
