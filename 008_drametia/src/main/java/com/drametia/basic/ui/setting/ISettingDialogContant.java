package com.drametia.basic.ui.setting;

import org.eclipse.swt.graphics.Color;

/**
 * 设置对话框的常量。
 */
public interface ISettingDialogContant {

	/** 设置对话框的背景色 */
	Color colorDialogBG = new Color(255, 255, 255);

	/** 菜单项选中时的背景色 */
	Color colorMenuSelectedBG = new Color(221, 235, 247);

	/** 属性名：在菜单中选择了某一项（新值为项的标题） */
	String PROP_MENU_SELECTED = "menuSelected";

	/** 属性名：内容区滚动到某一项（新值为项的标题） */
	String PROP_CONTENT_SHOWN = "contentShown";
}
