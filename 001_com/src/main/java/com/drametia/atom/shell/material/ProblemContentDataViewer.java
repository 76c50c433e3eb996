/*
 * Supplies the code, name and unit grid columns for content rows, taking the unit from the
 * content's material; other fields and row types go to the base viewer.
 */
package com.drametia.atom.shell.material;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class ProblemContentDataViewer extends EasyDataViewer{
	
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if(obj instanceof ProblemContent){
			ProblemContent pContent = (ProblemContent)obj;
			if("code".equals(fieldName)){
				return pContent.getContent().getDispCode();
			}else if("name".equals(fieldName)){
				return pContent.getContent().getName();
			}else if("calcUnit".equals(fieldName)){
				return pContent.getContent().getMaterial().getCalcUnit();
			}
		}
		return super.getFieldValue(obj, fieldName);
	}
}
