package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 清单项目特征信息：特征编码与名称
 */
public class CharacterDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
