/*
 * Menu action that stores a theme colour under SET_BACKGROUND_COLOR in the global params and tells
 * the user that a restart is needed for the change to show.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class BaseSetThemeColorAction extends Action {

	/**
	 * Only the single-argument constructor sets this field; the other constructors leave it null,
	 * and run then stores and shows null.
	 */
	protected String themeColor;

	public BaseSetThemeColorAction() {}

	public BaseSetThemeColorAction(String themeColor) {
		super("");
		this.themeColor = themeColor;
	}

	public BaseSetThemeColorAction(String text, ImageDescriptor image) {
		super(text, image);
	}

	public BaseSetThemeColorAction(String text, int style) {
		super(text, style);
	}

	@Override
	public void run() {
		GlobalParams.getParams().setProperty("SET_BACKGROUND_COLOR",themeColor);
		DialogAssistant.openInfomation(String.format("你已经选择了%s，请重新启动改变背景颜色！", themeColor));
	}

}
