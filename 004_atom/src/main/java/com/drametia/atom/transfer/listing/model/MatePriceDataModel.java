/*
 * Serializable type for supplier material prices; apart from serialVersionUID it declares no
 * fields or methods.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 材料供应商价格信息
 */
public class MatePriceDataModel implements Serializable {

	private static final long serialVersionUID = 1L;
}
