package com.drametia.atom.shell.quota.combine;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class QuotaCombineDataViewer extends EasyDataViewer {

	/**
	 * Supplies the combine grid's cells by mapping a column field name to a QuotaCombineItem
	 * getter.
	 */
	@Override
	public Object getFieldValue(Object element, String fieldName) {
		// Rows that are not QuotaCombineItem show an empty string in every column; field names not
		// matched below fall back to the superclass.
		if(!(element instanceof QuotaCombineItem))
			return "";
		QuotaCombineItem qItem = (QuotaCombineItem) element;
		if("selected".equals(fieldName))
			return qItem.isSelected();
		if("code".equals(fieldName))
			return qItem.getCode();
		if("name".equals(fieldName))
			return qItem.getName();
		if("calcUnit".equals(fieldName))
			return qItem.getCalcUnit();
		if("qty".equals(fieldName))
			return qItem.getQty();
		if("price".equals(fieldName))
			return qItem.getPrice();
		if("pos".equals(fieldName)) {
			return qItem.getPosition();
		}
		return super.getFieldValue(element, fieldName);
	}

}
