/*
 * Adds a helper that unwraps a tree node and returns the row as a flat cost item, or null when the
 * row holds anything else.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;

/**
 * 费用表（费用项）的取值显示器
 */
public class CostTabGetterDataViewer extends BaseItemGetterDataViewer {

	/**
	 * 行对象（或树节点的数据）对应的费用项；不是费用项时为 null
	 */
	protected FlatCalcCostItem getCalcCostItem(Object obj) {
		Object data = unwrap(obj);
		return data instanceof FlatCalcCostItem ? (FlatCalcCostItem) data : null;
	}
}
