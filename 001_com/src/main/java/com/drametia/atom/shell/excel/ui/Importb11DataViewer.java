/*
 * Adapts BooleanStringColumnModel rows to a grid with a writable "checked" column and a read-only
 * "sheetName" column, which shows the model's column value. Field names match ignoring case, and
 * other objects and fields go to EasyDataViewer.
 */
package com.drametia.atom.shell.excel.ui;

import com.drametia.atom.shell.adjust.model.BooleanStringColumnModel;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class Importb11DataViewer extends EasyDataViewer {

	@Override
	public Object getFieldValue(Object object, String field) {
		if (object instanceof BooleanStringColumnModel) {
			BooleanStringColumnModel dataObj = (BooleanStringColumnModel) object;
			 if ("checked".equalsIgnoreCase(field)) {
				 return dataObj.isChecked();
			} else if ("sheetName".equalsIgnoreCase(field)) {
					return dataObj.getColumnValue();
			} else {
				return super.getFieldValue(object, field);
			}
		}
		return super.getFieldValue(object, field);
	}

	/**
	 * Only a Boolean written to "checked" changes the model and requests a TABLE refresh. Edits to
	 * sheetName, non-Boolean values and other object types are dropped with NONE and never reach
	 * the superclass.
	 */
	@Override
	public RefreshType setFieldValue(Object object, String field, Object aValue) {
		if (!(object instanceof BooleanStringColumnModel)) {
			return AbstractDataViewer.RefreshType.NONE;
		}
		if ("checked".equalsIgnoreCase(field) && aValue instanceof Boolean) {
			BooleanStringColumnModel dataObj = (BooleanStringColumnModel) object;
			dataObj.setChecked((Boolean) aValue);
			return AbstractDataViewer.RefreshType.TABLE;
		} else {
			return AbstractDataViewer.RefreshType.NONE;
		}
	}
}
