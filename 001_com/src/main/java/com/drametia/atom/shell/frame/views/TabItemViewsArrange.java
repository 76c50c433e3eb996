/*
 * Pairs one level with the tab models configured for it, as read by TabItemControlHolder to build
 * its level-and-name keys.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;

import java.util.List;

public class TabItemViewsArrange {

	private String level;

	private List<TabItemModel> tabItems;

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public List<TabItemModel> getTabItems() {
		return tabItems;
	}

	public void setTabItems(List<TabItemModel> tabItems) {
		this.tabItems = tabItems;
	}

}
