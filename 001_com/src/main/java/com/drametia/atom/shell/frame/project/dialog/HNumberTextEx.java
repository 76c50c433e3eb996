/*
 * Number field that registers no default listeners and shows an empty value, or any value equal to
 * zero, as a blank field.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.basic.ui.widget.HNumberText;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.widgets.Composite;

public class HNumberTextEx  extends HNumberText {
	
	public HNumberTextEx(Composite parent, int style) {
		super(parent,style);
	}

	/**
	 * Left empty so the base class adds no listeners; the composites attach their own focus
	 * handling.
	 */
	protected void addListener2NumberText() {
		//不需要任何处理
	}
	
	public void setTextWithNull2Str(String value){
		// Both "0" and "0.00" parse to 0.0 and are shown as blank.
		if(StringUtil.isEmpty(value) || (NumberUtil.isDouble(value) && (Double.valueOf(value) == 0.0))){
			super.setText("");
			
			return;
		}
		
		super.setText(StringUtil.getStringWhetherNull(value));
	}
}
