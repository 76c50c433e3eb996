/*
 * Keeps the recent-projects submenu in step with the recent file list. buildRecentOpenMenu
 * rebuilds the submenu from ProjectHelperManager, and each entry opens its project and then
 * rebuilds the menu. The submenu is held in a static field set by the action bar advisor; until
 * then, rebuilds do nothing.
 */
package com.drametia.mole.molemanager.frame;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.molemanager.ui.action.OpenSelectProjectAction;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;

/**
 * 文件管理器菜单处理：维护“最近打开”子菜单，每个最近打开的工程文件一项，点击即打开该工程。
 */
public class MenuHandler {

	/** “最近打开”子菜单，由工作台窗口建立菜单时交给本类 */
	private static IMenuManager recentOpenMenu;

	private MenuHandler() {
	}

	/**
	 * 设置“最近打开”子菜单并按最近打开的文件建立其菜单项
	 */
	public static void setRecentOpenMenu(IMenuManager menu) {
		recentOpenMenu = menu;
		buildRecentOpenMenu();
	}

	/**
	 * 按最近打开的文件重建“最近打开”子菜单：最近的在前，没有时显示一项不可用的“(无)”
	 */
	public static void buildRecentOpenMenu() {
		IMenuManager menu = recentOpenMenu;
		if (menu == null) {
			return;
		}
		menu.removeAll();
		List<Map.Entry<String, String>> files = new ArrayList<Map.Entry<String, String>>(
				ProjectHelperManager.getInstance().getRecentFiles().entrySet());
		int number = 1;
		// Walks the entries from last to first, so the last entry in the map gets number 1:
		// entries A, B, C read "1 C", "2 B", "3 A".
		for (int i = files.size() - 1; i >= 0; i--) {
			Map.Entry<String, String> file = files.get(i);
			menu.add(new OpenRecentAction(number++, file.getKey(), file.getValue()));
		}
		if (files.isEmpty()) {
			Action none = new Action("(无)") {
			};
			none.setEnabled(false);
			menu.add(none);
		}
		menu.update(true);
	}

	/**
	 * 打开一个最近打开的工程文件
	 */
	private static class OpenRecentAction extends Action {

		private final String path;

		private final String name;

		OpenRecentAction(int number, String path, String name) {
			// The label is the number and the given name, or the file name taken from the path
			// when the name is null.
			super(number + " " + (name == null ? new File(path).getName() : name));
			setToolTipText(path);
			this.path = path;
			this.name = name;
		}

		@Override
		public void run() {
			ProjectDataModel pdm = new ProjectDataModel();
			pdm.setPath(path);
			pdm.setName(name);
			new OpenSelectProjectAction(pdm, true, false).run();
			// Rebuilds after opening so the submenu reflects the recent list as it stands after
			// the open.
			buildRecentOpenMenu();
		}
	}
}
