/*
 * An authorised person for project access settings, holding id, name and phone as plain strings
 * with getters and setters and no checks.
 */
package com.drametia.atom.cost.business.listing;

/**
 * 工程访问设置中的授权人员
 */
public class SettingPerson {

	private String id;
	private String name;
	private String phone;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
