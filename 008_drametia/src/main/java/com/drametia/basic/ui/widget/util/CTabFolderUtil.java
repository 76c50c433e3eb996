/*
 * Static lookups of CTabItems, either by tab text or by walking up from a content control, each
 * returning null when nothing matches.
 */
package com.drametia.basic.ui.widget.util;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * 页签容器的查找工具.
 */
public class CTabFolderUtil {

	private CTabFolderUtil() {
	}

	/**
	 * 按文字查找页签, 没有时返回 null.
	 */
	public static CTabItem findCTabItem(CTabFolder tabFolder, String text) {
		if (tabFolder == null || tabFolder.isDisposed() || text == null) {
			return null;
		}
		// The first tab whose text matches exactly wins, so tabs with duplicate text hide one
		// another.
		for (CTabItem item : tabFolder.getItems()) {
			if (text.equals(item.getText())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 按文字查找页签, 没有时返回 null.
	 */
	public static CTabItem findTabItem(CTabFolder tabFolder, String text) {
		return findCTabItem(tabFolder, text);
	}

	/**
	 * 查找包含 control 的页签: 自 control 向上逐级查找, 第一个以其为页签内容的 CTabItem; 不在任何页签中时返回 null.
	 */
	public static CTabItem findCtabItem(Control control) {
		// The loop climbs one parent per step and checks whether the current control is a tab's
		// content in its parent folder. In nested folders, the innermost enclosing tab is
		// returned. The climb stops at a disposed control or at the top-level parent.
		Control child = control;
		while (child != null && !child.isDisposed()) {
			Control parent = child.getParent();
			if (parent instanceof CTabFolder) {
				for (CTabItem item : ((CTabFolder) parent).getItems()) {
					if (item.getControl() == child) {
						return item;
					}
				}
			}
			child = parent;
		}
		return null;
	}
}
