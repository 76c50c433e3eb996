/*
 * Supplies the code (display code), name and unit grid columns for listing rows; other fields and
 * row types go to the base viewer.
 */
package com.drametia.atom.shell.material;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class ProblemListingDataViewer extends EasyDataViewer{
	
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if(obj instanceof ProblemListing){
			ProblemListing pListing = (ProblemListing)obj;
			if("code".equals(fieldName)){
				return pListing.getListing().getDispCode();
			}else if("name".equals(fieldName)){
				return pListing.getListing().getName();
			}else if("calcUnit".equals(fieldName)){
				return pListing.getListing().getCalcUnit();
			}
		}
		return super.getFieldValue(obj, fieldName);
	}
}
