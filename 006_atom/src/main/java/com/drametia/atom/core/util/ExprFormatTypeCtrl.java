/*
 * Holds one shared display mode for cost-table formulas, built when the class loads from the
 * COSTTAB_FORMAT_TYPE global parameter; callers reach it through getInstance and may change it
 * with setType.
 */
package com.drametia.atom.core.util;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.StringUtil;

/**
 * 费用表计算式显示方式的控制类
 */
public class ExprFormatTypeCtrl {
	
	public static final String SURVEY_PROPERTY_NAME = "费用表计算式显示方式";
	
	private static ExprFormatTypeCtrl instance = new ExprFormatTypeCtrl();
	
	private ExpressionFormat.FormatType type;

    public ExpressionFormat.FormatType getType() {
        return type;
    }

    public void setType(ExpressionFormat.FormatType type) {
        this.type = type;
    }

	/**
	 * 从全局参数读取显示方式，未配置时默认显示行号
	 */
	private ExprFormatTypeCtrl() {
		String strType = GlobalParams.getParams().getProperty("COSTTAB_FORMAT_TYPE");
		if(StringUtil.isStringEmptyOrNull(strType)){
			this.type = ExpressionFormat.FormatType.ROWNO;
			return;
		}
		// The text must be a FormatType constant name such as NAME, otherwise valueOf throws
		// IllegalArgumentException and class initialisation fails.
		this.type = ExpressionFormat.FormatType.valueOf(strType);
	}
	
	public static ExprFormatTypeCtrl getInstance()
	{
		return instance;
	}
}
