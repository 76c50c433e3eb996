/*
 * Serializable holder for a list item's feature set; apart from serialVersionUID it declares no
 * fields.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 清单项目特征集合信息
 */
public class ListCharacterDataModel implements Serializable {

	private static final long serialVersionUID = 1L;
}
