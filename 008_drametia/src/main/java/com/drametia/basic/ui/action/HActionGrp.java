/*
 * ActionGroup that builds contribution items for menus and toolbars in two display modes.
 */
package com.drametia.basic.ui.action;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.actions.ActionGroup;

/**
 * 框架的动作组：把动作加入菜单、工具栏时，通过这里创建贡献项。
 */
public class HActionGrp extends ActionGroup {

	/**
	 * 显示图标与文字的贡献项
	 * 
	 * @param action 动作
	 * @return 贡献项
	 */
	public ActionContributionItem createActionContributionItem(IAction action) {
		ActionContributionItem item = new ActionContributionItem(action);
		// MODE_FORCE_TEXT shows the text next to the image on toolbars, where the default mode
		// would show only the image.
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		return item;
	}

	/**
	 * 只显示图标（没有图标时显示文字）的贡献项
	 * 
	 * @param action 动作
	 * @return 贡献项
	 */
	public ActionContributionItem createIconActionContributionItem(IAction action) {
		// The default mode is kept here.
		return new ActionContributionItem(action);
	}
}
