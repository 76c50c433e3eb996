/*
 * Pairs an old material code with its new code; only the new code is exposed through a getter.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 材料编码对照：旧编码对应的新编码
 */
public class MaterialCodeMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private String oldCode;
	private String newCode;

	public String getNewCode() {
		return newCode;
	}
}
