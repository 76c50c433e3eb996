/*
 * Reads POI row values for a grid: a field name holding a column index returns that cell's text,
 * while any other object, non-numeric name or failed lookup goes to CommonDataViewer, as do all
 * writes.
 */
package com.drametia.atom.shell.jjzb.provider;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.CommonDataViewer;
import com.drametia.basic.ui.poi.POIRow;

public class POIRowDataViewer extends CommonDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		try {
			int colIndex = Integer.valueOf(fieldName);
			if(obj instanceof POIRow) {
				POIRow row = (POIRow)obj;
				return row.getCell(colIndex).getText();
			}
		}
		catch(Exception e){
		}
		return super.getFieldValue(obj,fieldName);
	}

	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		return super.setFieldValue(obj, fieldName, element);
	}

}
