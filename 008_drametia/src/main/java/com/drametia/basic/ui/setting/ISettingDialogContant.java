package com.drametia.basic.ui.setting;

import org.eclipse.swt.graphics.Color;

/**
 * 设置对话框的常量。
 */
public interface ISettingDialogContant {

	/** 设置对话框的背景色 */
	Color colorDialogBG = new Color(255, 255, 255);
}
