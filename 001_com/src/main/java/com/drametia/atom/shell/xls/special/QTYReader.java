/*
 * Collects listing quantities keyed by listing code into a hash map that getQtyMap exposes
 * directly.
 */
package com.drametia.atom.shell.xls.special;

import java.util.HashMap;
import java.util.Map;

/**
 * 05表读到的清单工程量：清单编号对应工程量，同一编号再次出现时覆盖前值。
 */
public class QTYReader {
	private Map<String, Double> qtyMap = new HashMap<String, Double>();

	public void addItem(String code, double qty) {
		// The double is boxed into the map; a repeated code replaces the earlier quantity.
		qtyMap.put(code, qty);
	}

	public Map<String, Double> getQtyMap() {
		return qtyMap;
	}
}
