/*
 * Builds a menu bar with a File menu holding an empty recent-projects submenu and a "main" group,
 * followed by the additions marker where contributed menus go.
 */
package com.drametia.mole.molemanager.frame;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * 菜单栏：文件菜单（含“最近打开”子菜单）由这里建立，其余菜单和命令都由操作集(plugin.xml的actionSets)加入。
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    /** 文件菜单ID，操作集的文件命令加在其 main 组 */
    public static final String FILE_MENU_ID = "com.drametia.atom.shell.fileA";

    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    /** {@inheritDoc} */
    @Override
    protected void fillMenuBar(IMenuManager menuBar) {
        MenuManager fileMenu = new MenuManager("文件(&F)", FILE_MENU_ID);
        MenuManager recentOpenMenu = new MenuManager("最近打开", "com.drametia.mole.molemanager.recentOpen");
        // The recent submenu comes first in File, above the "main" group where contributed file
        // commands are added.
        fileMenu.add(recentOpenMenu);
        fileMenu.add(new Separator("main"));
        menuBar.add(fileMenu);
        // The additions marker comes after the File menu, so contributed menus appear after it.
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        // “最近打开”子菜单由MenuHandler按最近打开的工程维护
        MenuHandler.setRecentOpenMenu(recentOpenMenu);
    }
}
