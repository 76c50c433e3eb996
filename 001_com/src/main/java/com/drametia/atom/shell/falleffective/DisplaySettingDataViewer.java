/*
 * Cell value adapter for QuotaWrapper rows. The conditionValue column shows the wrapper's option
 * value with its none form, and other fields fall back to EasyDataViewer. The edit value matches
 * the displayed value, and writes go to the parent unchanged.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

class DisplaySettingDataViewer extends EasyDataViewer{
	/**
	 * 取得单元格编辑值，与显示值相同
	 */
	@Override
	public Object getFieldEditValue(Object element, String fieldName) {
		return getFieldValue(element, fieldName);
	}
	
	/**
	 * 取得单元格显示值
	 */
	@Override
	public Object getFieldValue(Object element, String fieldName) {
		if(fieldName.equals("conditionValue")){
			// The cast assumes rows in this column are QuotaWrapper, as registered by
			// DisplaySettingComposite.
			QuotaWrapper quotaWrapper = (QuotaWrapper)element;
			return quotaWrapper.getOptionValueWithNone();
		}else{
			return super.getFieldValue(element,fieldName);
		}
		
		
	}
	
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object element, String fieldName, Object fieldValue) {
		return super.setFieldValue(element, fieldName, fieldValue);
	}
}
