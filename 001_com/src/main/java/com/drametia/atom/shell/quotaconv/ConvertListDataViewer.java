/*
 * Feeds the adjustment grid: the row String is returned for the name field, matched
 * case-insensitively, and null for any other field; editing returns null as well.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

public class ConvertListDataViewer extends AbstractDataViewer{
    public Object getFieldValue(Object obj,String fieldName){
        if("name".equalsIgnoreCase(fieldName)){
            return (String)obj;
        }else {
            return null;
        }
    }
	public RefreshType setFieldValue(Object obj,String fieldName,Object value){
        return null;
    }
    public Object getFieldEditValue(Object obj,String fieldName){
       return null;
    }
}
