/*
 * Contact and business details of a brand-price supplier: name, address, contact person, phone,
 * QQ, email, website and business scope. The code field has no getter, so it cannot be read
 * through this class.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 品牌价供应商信息
 */
public class Supplier implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code; // 供应商编码
	private String name;
	private String add; // 地址
	private String contacts; // 联系人
	private String tel;
	private String QQ;
	private String email;
	private String web; // 网址
	private String scope; // 经营范围

	public String getName() {
		return name;
	}

	public String getAdd() {
		return add;
	}

	public String getContacts() {
		return contacts;
	}

	public String getTel() {
		return tel;
	}

	public String getQQ() {
		return QQ;
	}

	public String getEmail() {
		return email;
	}

	public String getWeb() {
		return web;
	}

	public String getScope() {
		return scope;
	}
}
