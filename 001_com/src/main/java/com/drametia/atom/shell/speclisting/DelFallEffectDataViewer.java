/*
 * Grid data viewer for CostItem rows that shows only the display name and display code; every
 * other field reads as an empty string.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/**
 * 只显示名称和编码的数据显示器
 */
public class DelFallEffectDataViewer extends EasyDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		CostItem costItem = (CostItem) obj;
		if ("name".equals(fieldName)) {
			return costItem.getDispName();
		} else if ("code".equals(fieldName)) {
			return costItem.getDispCode();
		} else {
			return "";
		}
	}
}
