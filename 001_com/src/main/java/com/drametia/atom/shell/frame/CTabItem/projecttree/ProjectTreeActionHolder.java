/*
 * Builds the project tree's context menu from actions contributed through an extension point.
 * createActions must run first: it creates each contributed IProjectAction, filters it through an
 * optional IFunctionVerify, and wraps it in a TreeViewerAction held in the actions list. For a
 * given item, buildMenu then keeps the actions whose canDeal accepts the item's class, groups them
 * by category in sorted order, and adds them to the menu manager with separators between the
 * groups.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.comm.inf.IFunctionVerify;
import com.drametia.atom.shell.frame.views.IProjectAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

/**
 * 这个类承载了 projectTree 上的右键菜单：<br>
 * 每一个Action均为 TreeViewerAction 类型<br>
 * buildMenu 方法根据给定条目计算应当呈现哪些 Action<br>
 * 在 buildMenu 方法中， actions 中每个 TreeViewerAction 都会进行 canDeal 计算，如果为 true，则添加到菜单 <br>
 * 目前 Action 配置：com.drametia.atom.project.tree.action,类型为 IProjectAction <br>
 * 同时，可通过 functionEnable 配置功能是否启用的检验，类型为 IFunctionVerify
 */
public class ProjectTreeActionHolder {

	private static final String NEEDS_REFRESH_ATTRIBUTE = "needsRefresh";

	private static final String CLASS_ATTRIBUTE = "class";

	private static final String CATEGORY_ATTRIBUTE = "category";

	private static final String TOOLTIP_ATTRIBUTE = "tooltip";

	private static final String TEXT_ATTRIBUTE = "text";
	
	private static final String FUNC_ENABLE_ATTRIBUTE = "functionEnable";

	private static final String ACTION_EXTENSION_ID = "com.drametia.atom.project.tree.action";

	private ProjectTreeComposite projectTreeComposite;

	/**
	 * Each createActions call appends to this list and nothing clears it, so calling createActions
	 * twice lists every action twice.
	 */
	private List<TreeViewerAction> actions = new ArrayList<TreeViewerAction>();

	public ProjectTreeActionHolder(ProjectTreeComposite projectTreeComposite) {
		this.projectTreeComposite = projectTreeComposite;
	}

	/**
	 * 读取扩展点配置，创建所有 TreeViewerAction
	 */
	public void createActions() {
		IConfigurationElement[] configs = Platform.getExtensionRegistry().getConfigurationElementsFor(
				ACTION_EXTENSION_ID);
		if (configs != null) {
			for (IConfigurationElement config : configs) {
				String text = config.getAttribute(TEXT_ATTRIBUTE);
				String tooltip = config.getAttribute(TOOLTIP_ATTRIBUTE);
				String category = config.getAttribute(CATEGORY_ATTRIBUTE);
				// Refresh is on only for the exact string "true"; a missing attribute means false.
				boolean needsRefresh = "true".equals(config.getAttribute(NEEDS_REFRESH_ATTRIBUTE));

				Object handler = null;
				Object funcDet = null;
				try {
					if (config.getAttribute(FUNC_ENABLE_ATTRIBUTE) != null) {
						funcDet = config.createExecutableExtension(FUNC_ENABLE_ATTRIBUTE);
					}
					handler = config.createExecutableExtension(CLASS_ATTRIBUTE);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				// The action is kept when no verifier is configured, when the verifier object is
				// not an IFunctionVerify, or when its canUse returns true; this check runs once at
				// creation, not on every menu build.
				if (!(funcDet instanceof IFunctionVerify) || ((IFunctionVerify) funcDet).canUse()) {
					if (handler instanceof IProjectAction) {
						IProjectAction projectAction = (IProjectAction) handler;
						TreeViewerAction action = new TreeViewerAction(projectTreeComposite, projectAction);
						action.setText(text);
						action.setToolTipText(tooltip);
						action.setCategory(category);
						action.setNeedsRefresh(needsRefresh);
						actions.add(action);
					}
				}
			}
		}
	}

	/**
	 * 根据给定的条目，构建右键菜单列表
	 */
	public void buildMenu(CostItem item, IMenuManager menuMgr) {
		// item must be non-null because its class is read. TreeMap orders groups by category
		// string, so the blank group always comes first: with categories null, "b" and "a", the
		// menu is the blank actions, a separator, the "a" actions, a separator, then the "b"
		// actions.
		Map<String, List<TreeViewerAction>> categoryActionMapping = new TreeMap<String, List<TreeViewerAction>>();
		// 1、获得所有可以应用的 action
		for (TreeViewerAction action : actions) {
			if (action.canDeal(item.getClass())) {
				addToMap(action, categoryActionMapping);
			}
		}
		// 2、根据分组计算填充
		for (Entry<String, List<TreeViewerAction>> entry : categoryActionMapping.entrySet()) {
			// 填充分组线的条件：分组标题（category）不能为空白
			if (entry.getKey() != null && !"".equals(entry.getKey())) {
				// Actions with a blank or missing category stay in the menu, just without a separator.
				// A separator goes before every other group, including the first.
				menuMgr.add(new Separator());
			}
			// This local list shadows the actions field and holds only the current group.
			List<TreeViewerAction> actions = entry.getValue();
			for (TreeViewerAction action : actions) {
				menuMgr.add(action);
			}
		}
	}

	private void addToMap(TreeViewerAction action, Map<String, List<TreeViewerAction>> categoryActionMapping) {
		// TreeMap 不接受 null 键，未配置分组按空白分组处理
		String category = action.getCategory() == null ? "" : action.getCategory();
		// A group's list is created when its first action arrives, so actions within a group keep
		// the order of the actions field.
		List<TreeViewerAction> list = categoryActionMapping.get(category);
		if (list == null) {
			list = new ArrayList<TreeViewerAction>();
			categoryActionMapping.put(category, list);
		}
		list.add(action);
	}
}
