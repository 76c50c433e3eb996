/*
 * Numeric field bounded by minNum and maxNum and checked when it loses focus. Non-numeric or
 * out-of-range text shows a message, resets the text to "0", then takes the focus back and selects
 * everything so the user can retype. A valid value is rounded with roundFloatTo(value, -2) and
 * written back.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HNumberText;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;

public class PercentHNumberText extends HNumberText{

	/**
	 * These defaults are replaced by the constructor arguments.
	 */
	private double maxNum = 1024;
	private double minNum = 0.0;
	public PercentHNumberText(Composite parent, int style,double minNum,double maxNum) {
		super(parent, style);
		
		this.maxNum = maxNum;
		this.minNum = minNum;
	}

	protected void addListener2NumberText() {
		
		addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e){
				String text = getText();
				if(!NumberUtil.isDouble(text)){
					DialogAssistant.openInfomation("输入的数值格式错误");
					setText("0");
					setFocus();
					selectAll();
					return;
				}
				
				double value = Double.valueOf(text);
				// Both bounds are inclusive: with 0 and 100, 100 is accepted and 100.5 is
				// rejected.
				if(value < minNum || value > maxNum){
					DialogAssistant.openInfomation(String.format("输入的数值只能在%s~%s之间", minNum,maxNum));
					setText("0");
					setFocus();
					selectAll();
					return;
				}
				
				double newValue = FuncMath.roundFloatTo(value,-2);
				// String.valueOf writes the double's own form, so 12 is shown as "12.0".
				setText(String.valueOf(newValue));
			}
		});
	}
	
	public void setTextWithNull2Str(String value){
		// Empty text, or text equal to zero, leaves the field blank.
		if(StringUtil.isEmpty(value) || (NumberUtil.isDouble(value) && (Double.valueOf(value) == 0.0))){
			super.setText("");
			return;
		}
		
		super.setText(StringUtil.getStringWhetherNull(value));
	}
}
