/*
 * Looks up actions by id in the menus and tool bars of the current workbench window, so callers
 * can run them, enable or check them, or set their tool tips. It also records ids of actions to
 * remove, action sets to hide and per-menu keep lists in static collections, and applies them to
 * every window. Each removal call stores its ids and then calls applyToWindows, which pushes the
 * whole recorded state to all open windows. The first such call made while the workbench is
 * running also registers listeners, so windows opened later and perspective switches get the same
 * state.
 */
package com.drametia.basic.ui.workbench;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * 按 id 查找并控制工作台窗口菜单与工具栏中的动作（action set 中声明的动作等）。
 * <p>
 * 被移除的动作、动作集与菜单的保留项记录下来，对已打开与以后打开的窗口（以及切换透视图后）都生效。
 */
public class ActionInternalUtil {

	/** 移除的动作 id */
	private static final Set<String> REMOVED_ACTIONS = new LinkedHashSet<String>();

	/** 隐藏的动作集 id */
	private static final Set<String> REMOVED_ACTION_SETS = new LinkedHashSet<String>();

	/** 菜单 id 到只保留的动作 id */
	private static final Map<String, List<String>> KEPT_ACTIONS = new LinkedHashMap<String, List<String>>();

	/** 是否已监听窗口 */
	private static boolean listening;

	/**
	 * Only static methods are offered; the recorded ids live in static fields shared by all
	 * callers, and no method here removes an entry from them.
	 */
	private ActionInternalUtil() {
	}

	/**
	 * 菜单或工具栏中该 id 的第一个动作
	 * 
	 * @param id 动作 id
	 * @return 动作，找不到时为 null
	 */
	public static Action getAction(String id) {
		// Menu items are collected before tool bar items, so the menu's action wins when both hold
		// the id; IAction implementations that are not Action subclasses are skipped.
		for (IAction action : findActions(id, true, true)) {
			if (action instanceof Action) {
				return (Action) action;
			}
		}
		return null;
	}

	/**
	 * 执行动作（动作可用时）
	 * 
	 * @param id 动作 id
	 */
	public static void runAction(String id) {
		Action action = getAction(id);
		// A missing or disabled action makes this a silent no-op, so callers cannot tell whether
		// anything ran.
		if (action != null && action.isEnabled()) {
			action.run();
		}
	}

	/**
	 * 设置菜单与工具栏中该 id 的动作是否可用
	 * 
	 * @param id     动作 id
	 * @param enable 是否可用
	 */
	public static void setActionEnable(String id, boolean enable) {
		// Every matching action is changed, not only the first, since the menu and the tool bar
		// may hold separate action objects for one id; with no active window the list is empty and
		// nothing happens.
		for (IAction action : findActions(id, true, true)) {
			action.setEnabled(enable);
		}
	}

	/**
	 * 设置多个动作是否可用
	 * 
	 * @param enable 是否可用
	 * @param ids    动作 id
	 */
	public static void setActionEnable(boolean enable, String... ids) {
		// A null array is ignored; a null element reaches findActions, which returns an empty list
		// for it.
		if (ids == null) {
			return;
		}
		for (String id : ids) {
			setActionEnable(id, enable);
		}
	}

	/**
	 * 设置菜单与工具栏中该 id 的动作是否选中
	 * 
	 * @param id      动作 id
	 * @param checked 是否选中
	 */
	public static void setActionCheck(String id, boolean checked) {
		for (IAction action : findActions(id, true, true)) {
			action.setChecked(checked);
		}
	}

	/**
	 * 设置工具栏中该 id 的动作是否可用
	 * 
	 * @param id     动作 id
	 * @param enable 是否可用
	 */
	public static void setToolBarActionEnable(String id, boolean enable) {
		for (IAction action : findActions(id, false, true)) {
			action.setEnabled(enable);
		}
	}

	/**
	 * 设置工具栏中该 id 的动作是否选中
	 * 
	 * @param id      动作 id
	 * @param checked 是否选中
	 */
	public static void setToolBarActionCheck(String id, boolean checked) {
		for (IAction action : findActions(id, false, true)) {
			action.setChecked(checked);
		}
	}

	/**
	 * 设置动作的提示文字
	 * 
	 * @param id   动作 id
	 * @param text 提示文字
	 */
	public static void setToolTipText(String id, String text) {
		for (IAction action : findActions(id, true, true)) {
			action.setToolTipText(text);
		}
	}

	/**
	 * 在当前页面中显示动作集
	 * 
	 * @param actionSetIds 动作集 id
	 */
	public static void showActionSet(String[] actionSetIds) {
		// Only the active page of the current window is affected, and nothing is recorded, so an
		// id also passed to removeActionSet is hidden again at the next apply.
		IWorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (page == null || actionSetIds == null) {
			return;
		}
		for (String id : actionSetIds) {
			page.showActionSet(id);
		}
	}

	/**
	 * 从菜单与工具栏中移除动作
	 * 
	 * @param actionIds 动作 id
	 */
	public static void removeAction(List<String> actionIds) {
		if (actionIds != null) {
			// Duplicates are dropped by the set, and applyToWindows runs even for a null list,
			// reapplying all recorded state.
			REMOVED_ACTIONS.addAll(actionIds);
		}
		applyToWindows();
	}

	/**
	 * 隐藏动作集
	 * 
	 * @param actionSetIds 动作集 id
	 */
	public static void removeActionSet(List<String> actionSetIds) {
		if (actionSetIds != null) {
			REMOVED_ACTION_SETS.addAll(actionSetIds);
		}
		applyToWindows();
	}

	/**
	 * 菜单中只保留指定的动作（分隔符与子菜单保留）
	 * 
	 * @param menuId    菜单 id
	 * @param actionIds 保留的动作 id
	 */
	public static void keepActions(String menuId, List<String> actionIds) {
		if (menuId != null) {
			// A second call for the same menu replaces its earlier list; the list is copied, and
			// null becomes an empty keep list, which removes every action item with an id from
			// that menu.
			KEPT_ACTIONS.put(menuId, actionIds == null ? new ArrayList<String>() : new ArrayList<String>(actionIds));
		}
		applyToWindows();
	}

	/**
	 * 对所有窗口执行移除与保留；第一次调用时开始监听窗口的打开与透视图的切换
	 */
	private static void applyToWindows() {
		// Before the workbench runs, nothing is applied and no listener is added; the ids stay
		// recorded and take effect on the next call made while it runs.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		if (!listening) {
			// The flag is never reset, so the window listener is registered once.
			listening = true;
			PlatformUI.getWorkbench().addWindowListener(new IWindowListener() {
				@Override
				public void windowOpened(IWorkbenchWindow window) {
					// The new window gets its perspective listener before the first apply, so
					// later switches in it also reapply the state.
					watch(window);
					apply(window);
				}

				@Override
				public void windowActivated(IWorkbenchWindow window) {
				}

				@Override
				public void windowDeactivated(IWorkbenchWindow window) {
				}

				@Override
				public void windowClosed(IWorkbenchWindow window) {
				}
			});
			// Windows already open at the first call need the perspective listener too, because
			// windowOpened never fires for them.
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				watch(window);
			}
		}
		// Runs on every call and applies the whole recorded state, not just the ids that were just
		// added.
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			apply(window);
		}
	}

	private static void watch(final IWorkbenchWindow window) {
		window.addPerspectiveListener(new PerspectiveAdapter() {
			@Override
			public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
				// The full state is reapplied after each perspective activation, so items
				// contributed for the newly active perspective are removed as well.
				apply(window);
			}
		});
	}

	private static void apply(IWorkbenchWindow window) {
		// Action sets are hidden only on the window's active page; a window without a page skips
		// this step but still has its items removed.
		IWorkbenchPage page = window.getActivePage();
		if (page != null) {
			for (String id : REMOVED_ACTION_SETS) {
				page.hideActionSet(id);
			}
		}
		// The menu bar and cool bar managers are reached through the internal WorkbenchWindow
		// type, so other window types only get the action-set hiding.
		if (!(window instanceof WorkbenchWindow)) {
			return;
		}
		WorkbenchWindow ww = (WorkbenchWindow) window;
		removeItems(ww.getMenuBarManager(), null);
		removeItems(ww.getCoolBarManager2(), null);
	}

	/**
	 * 移除管理器中被移除的动作；keep 不为空时只保留其中的动作
	 */
	private static void removeItems(IContributionManager manager, List<String> keep) {
		if (manager == null) {
			return;
		}
		boolean changed = false;
		// getItems returns an array, so removing items from the manager during this loop does not
		// disturb the iteration.
		for (IContributionItem item : manager.getItems()) {
			IContributionItem inner = item;
			// Wrapper layers are peeled off to reach the real item, but the outer item is what
			// gets removed, since that is what the manager holds.
			while (inner instanceof SubContributionItem) {
				inner = ((SubContributionItem) inner).getInnerItem();
			}
			if (inner instanceof ActionContributionItem) {
				IAction action = ((ActionContributionItem) inner).getAction();
				// The item id is preferred and the action id is the fallback; an item with neither
				// is never removed.
				String id = inner.getId() != null ? inner.getId() : action == null ? null : action.getId();
				// Example: keepActions("m", [a]), then menu "m" holding actions a and b and a
				// separator: b is removed, while a and the separator stay. An id in
				// REMOVED_ACTIONS is removed whatever the keep list says.
				if (id != null && (REMOVED_ACTIONS.contains(id) || (keep != null && !keep.contains(id)))) {
					manager.remove(item);
					changed = true;
				}
			} else if (inner instanceof ToolBarContributionItem) {
				removeItems(((ToolBarContributionItem) inner).getToolBarManager(), keep);
			} else if (inner instanceof IContributionManager) {
				// A submenu uses its own keep list when one is recorded for its id, and otherwise
				// inherits its parent's, so a rule also covers nested submenus that have no entry
				// of their own.
				List<String> subKeep = inner.getId() != null && KEPT_ACTIONS.containsKey(inner.getId())
						? KEPT_ACTIONS.get(inner.getId())
						: keep;
				removeItems((IContributionManager) inner, subKeep);
			}
		}
		if (changed) {
			// The manager is refreshed only when something was removed.
			manager.update(true);
		}
	}

	/**
	 * 查找当前窗口菜单栏和（或）工具栏中该 id 的动作
	 */
	private static List<IAction> findActions(String id, boolean inMenu, boolean inToolBar) {
		List<IAction> result = new ArrayList<IAction>();
		// Only the active window, or the first window when none is active, is searched, unlike the
		// removal calls, which cover all windows.
		WorkbenchWindow window = WorkbenchIntenalUtil.getActiveWorkbenchWindow();
		if (window == null || id == null) {
			return result;
		}
		if (inMenu) {
			collect(window.getMenuBarManager(), id, result);
		}
		if (inToolBar) {
			collect(window.getCoolBarManager2(), id, result);
		}
		return result;
	}

	private static void collect(IContributionManager manager, String id, List<IAction> result) {
		if (manager == null) {
			return;
		}
		for (IContributionItem item : manager.getItems()) {
			IContributionItem inner = item;
			while (inner instanceof SubContributionItem) {
				inner = ((SubContributionItem) inner).getInnerItem();
			}
			if (inner instanceof ActionContributionItem) {
				IAction action = ((ActionContributionItem) inner).getAction();
				// The same action object can sit behind several items, and the contains check
				// keeps it once. An item matches when either its own id or its action's id equals
				// the requested id.
				if (action != null && !result.contains(action) && (id.equals(inner.getId()) || id.equals(action.getId()))) {
					result.add(action);
				}
			} else if (inner instanceof ToolBarContributionItem) {
				collect(((ToolBarContributionItem) inner).getToolBarManager(), id, result);
			} else if (inner instanceof IContributionManager) {
				collect((IContributionManager) inner, id, result);
			}
		}
	}
}
