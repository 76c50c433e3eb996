/*
 * Read-only serializable item feature; with no setters, code stays 0 and name null in instances
 * created in code.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 清单项目特征信息：特征编码与名称
 */
public class CharacterDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String name;

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
