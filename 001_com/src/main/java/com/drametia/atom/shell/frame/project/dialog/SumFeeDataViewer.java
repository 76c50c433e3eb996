/*
 * Data viewer that adds a computed "valueDivArea" column. A SurveyItem's value is divided by the
 * area set through setArea and rounded with roundFloatTo(…, 3). Every other field, and any object
 * that is not a SurveyItem, goes to the base viewer.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class SumFeeDataViewer extends EasyDataViewer{
	
	/**
	 * Starts at 0, so the column stays blank until setArea gives a non-zero area.
	 */
	private double area = 0.0;

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if("valueDivArea".equals(fieldName)){
			
			// A zero area returns blank instead of dividing by zero.
			if(NumberUtil.doubleIsZero(area)){
				return "";
			}
			
			if(obj instanceof SurveyItem){
				SurveyItem sItem = (SurveyItem)obj;
				String value = sItem.getValue();
				// Example: value "1500" with area 100 gives 15. A null or non-numeric value throws
				// inside the try and returns blank.
				try{
					double val = Double.valueOf(value);
					return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(val / area, 3));
				}catch(Exception ex){
					return "";
				}
			}
		}
		
		return super.getFieldValue(obj, fieldName);
	}
	
	public void setArea(double area){
		this.area = area;
	}
}
