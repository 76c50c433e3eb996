/*
 * Supplies the code, name and unit grid columns for quota rows from the wrapped quota; other
 * fields and row types go to the base viewer.
 */
package com.drametia.atom.shell.material;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class ProblemQuotaDataViewer extends EasyDataViewer{
	
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if(obj instanceof ProblemQuota){
			ProblemQuota pQuota = (ProblemQuota)obj;
			if("code".equals(fieldName)){
				return pQuota.getQuota().getCode();
			}else if("name".equals(fieldName)){
				return pQuota.getQuota().getName();
			}else if("calcUnit".equals(fieldName)){
				return pQuota.getQuota().getCalcUnit();
			}
		}
		return super.getFieldValue(obj, fieldName);
	}
}
