/*
 * Builds a tab folder with two plain tabs, then adds a third through WidgetFactory.createTabItem,
 * and checks the folder still opens on the first tab.
 */
package com.drametia.basic.ui.widget.util;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * 页签容器由普通页签和 createTabItem 建的页签组成时（查找对话框：查找、工程数据检查、清单审查），打开在第一页。
 */
public class CreateTabItemSelectionTest {

	@Test
	public void folderWithPlainTabsOpensOnItsFirstTab() {
		Shell shell = new Shell(Display.getDefault());
		try {
			CTabFolder folder = new CTabFolder(shell, SWT.NONE);
			new CTabItem(folder, SWT.NONE).setText("查找");
			new CTabItem(folder, SWT.NONE).setText("工程数据检查");

			// The null last argument supplies no content; creating this tab must leave the
			// selection at index 0.
			WidgetFactory.createTabItem(folder, "清单审查", null);

			assertEquals(0, folder.getSelectionIndex());
		} finally {
			shell.dispose();
		}
	}
}
