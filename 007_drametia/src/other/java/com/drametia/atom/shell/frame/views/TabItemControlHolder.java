/*
 * Builds, caches and disposes the content composites shown in the pages of a CTabFolder. A map
 * keyed by level plus "_" plus tab name resolves each tab to its model, and showCtabItem creates a
 * page's composite by reflection only on first display, reusing any live cached composite of the
 * same class. Created composites are kept in a cache under the same key, which the refresh and
 * dispose methods then walk. Every created composite, and the folder's parent, get listeners that
 * prune context-menu entries of Grid controls by keyword.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemSchemePersistent;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommandListener;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class TabItemControlHolder {

	/**
	 * Keys are level + "_" + model name: level "A" and tab "Cost" give "A_Cost". A repeated name
	 * within one level overwrites the earlier model.
	 */
	private Map<String, TabItemModel> tabItemModelMap;
	/**
	 * Uses the same keys as tabItemModelMap, but several keys can hold one composite instance
	 * because reuse is by class. That is why the refresh methods de-duplicate.
	 */
	private Map<String, Composite> cacheContainer = new HashMap<>();

	private CTabFolder tbParent;

	public TabItemControlHolder(CTabFolder tbParent, List<TabItemViewsArrange> viewArranges) {
		super();
		this.tbParent = tbParent;
		// The model map must exist before showCtabItem or isCacheContainer look tabs up in it.
		genTabItemModelMap(viewArranges);
		//移除表格右键菜单中与审核相关的菜单项
		removeAuditMenuItem(tbParent.getParent());
	}

	private void genTabItemModelMap(List<TabItemViewsArrange> viewArranges) {
		// A new map is built on each call, so a reset replaces the models rather than merging
		// them; cacheContainer is left as it is.
		tabItemModelMap = new HashMap<>();
		for (TabItemViewsArrange tabItemViewsArrange : viewArranges) {
			List<TabItemModel> tabItems = tabItemViewsArrange.getTabItems();
			for (TabItemModel tabItemModel : tabItems) {
				tabItemModelMap
						.put(genTabModelPrefix(tabItemViewsArrange.getLevel()) + tabItemModel.getName(), tabItemModel);
			}
		}
	}

	/***查找与视图模型容器类同名且未销毁的缓存控件*/
	private Composite getCacheComposite(TabItemModel model) {
		if (cacheContainer.isEmpty()) {
			return null;
		}
		Set<Map.Entry<String, Composite>> entrySet = cacheContainer.entrySet();
		for (Map.Entry<String, Composite> entry : entrySet) {
			TabItemModel.CreateCls containerClass = model.getContainerClass();
			Composite value = entry.getValue();
			if (value.isDisposed()) {
				continue;
			}
			// Matching is by runtime class name, not by key, so a composite cached under another
			// level is reused. With several matches, HashMap iteration order decides which one is
			// returned.
			if (value.getClass().getName().equals(containerClass.getName())) {
				return value;
			}
		}
		return null;
	}

	public void resetUnitNSpecComposite(Project project) {
		List<TabItemViewsArrange> arranges = TabItemSchemePersistent.getViewsArranges(project);
		// Only the models are reloaded for the project; already cached composites stay alive.
		genTabItemModelMap(arranges);
	}

	private String genTabModelPrefix(String level) {
		return level + "_";
	}

	public void showCtabItem(Project project, CTabItem ctabItem, String level) {
		Control control = ctabItem.getControl();
		// Only a tab without a control gets one, so repeated selection never creates a second
		// composite.
		if (control == null) {
			String modelKey = genTabModelPrefix(level) + ctabItem.getText();
			TabItemModel tabItemModel = tabItemModelMap.get(modelKey);
			Composite cmpContainer = createTabModelContainer(project, level, tabItemModel);
			ctabItem.setControl(cmpContainer);
		}
	}

	/***判断当前页签对应的视图控件是否已缓存*/
	public boolean isCacheContainer(CTabItem ctabItem, String level) {
		Composite cmpContainer = getCacheComposite(ctabItem, level);
		if (cmpContainer != null) {
			return true;
		}
		return false;
	}

	/***通过初始设置好的视图集合中，获取当前的视图控件*/
	private Composite getCacheComposite(CTabItem ctabItem, String level) {
		String modelKey = genTabModelPrefix(level) + ctabItem.getText();
		TabItemModel tabItemModel = tabItemModelMap.get(modelKey);
		return getCacheComposite(tabItemModel);
	}

	private Composite createTabModelContainer(Project project, String level, TabItemModel tabItemModel) {
		String key = genTabModelPrefix(level) + tabItemModel.getName();
		Composite cmpContainer = getCacheComposite(tabItemModel);
		if (cmpContainer == null) {
			cmpContainer = createContainerComposite(tabItemModel);
			disposeExpireContainer(project, key);
		}
		if (cmpContainer != null) {
			cacheContainer.put(key, cmpContainer);
		}
		return cmpContainer;
	}

	private Composite createContainerComposite(TabItemModel tabItemModel) {
		Composite cmpContainer = createContainer(tabItemModel);
		if (cmpContainer != null) {
			ColorUtils.setControlBackground(cmpContainer);
		}
		return cmpContainer;
	}

	public void createAllContainerComposite(List<TabItemViewsArrange> tabItemsArrangeList) {
		// A null or empty list creates nothing.
		if (CollectionUtil.isEmpty(tabItemsArrangeList)) {
			return;
		}
		for (TabItemViewsArrange tabItemViewsArrange : tabItemsArrangeList) {
			String level = tabItemViewsArrange.getLevel();
			List<TabItemModel> tabItems = tabItemViewsArrange.getTabItems();
			for (TabItemModel tabItemModel : tabItems) {
				String key = genTabModelPrefix(level) + tabItemModel.getName();
				Composite cmpContainer = getCacheComposite(tabItemModel);
				// A live composite of the same class is registered under this key too, instead of
				// a new one being built.
				if (cmpContainer != null) {
					cacheContainer.put(key, cmpContainer);
					continue;
				}
				cmpContainer = createContainerComposite(tabItemModel);
				if (cmpContainer != null) {
					cacheContainer.put(key, cmpContainer);
				}
			}
		}
	}

	/***清除所有缓存控件，同时移除命令监听*/
	public void disposeAllCacheContainer(Project project) {
		if (CollectionUtil.isMapEmpty(cacheContainer)) {
			return;
		}
		// Listeners are removed before dispose because removeCommandListener returns early on a
		// disposed control.
		cacheContainer.forEach((k, v) -> {
			removeCommandListener(project, v);
			v.dispose();
		});
		cacheContainer.clear();
	}

	private void disposeExpireContainer(Project project, String key) {
		Composite orig = cacheContainer.get(key);
		if (orig != null && !orig.isDisposed()) {
			removeCommandListener(project, orig);
			orig.dispose();
		}
	}

	/***递归移除控件及其子控件的命令监听*/
	private void removeCommandListener(Project project, Composite ctrl) {
		if (ctrl == null || ctrl.isDisposed()) {
			return;
		}
		if (ctrl instanceof ICommandListener) {
			CommandHistoryManager.getInstance().removeListener(project, ((ICommandListener) ctrl));
		}
		Control[] subCtrls = ctrl.getChildren();
		if (CollectionUtil.isEmpty(subCtrls)) {
			return;
		}
		// Only Composite children are descended into, since only they can have children.
		Stream.of(subCtrls).forEach(c -> {
			if (!(c instanceof Composite)) {
				return;
			}
			removeCommandListener(project, ((Composite) c));
		});
	}

	public <E extends IRefreshable> void refreshComposite(Class<E> refCls) {
		if (cacheContainer.isEmpty()) {
			return;
		}
		Set<Composite> refreshedCmp = new HashSet<>();
		Set<Map.Entry<String, Composite>> entrySet = cacheContainer.entrySet();
		for (Map.Entry<String, Composite> entry : entrySet) {
			Composite needRefreshCmp = entry.getValue();
			// A composite stored under several keys is refreshed once.
			if (needRefreshCmp.isDisposed() || refreshedCmp.contains(needRefreshCmp)) {
				continue;
			}
			// Exact class equality is required, so instances of subclasses of refCls are skipped.
			if (needRefreshCmp.getClass() != refCls) {
				continue;
			}
			refreshedCmp.add(needRefreshCmp);
			((IRefreshable) needRefreshCmp).performRefresh();
		}
	}

	private Composite createContainer(TabItemModel tabItemModel) {
		TabItemModel.CreateCls containerClass = tabItemModel.getContainerClass();
		List<TabItemModel.ContainerParam> params = containerClass.getParams();
		// The constructor signature is (Composite parent, int style) followed by the configured
		// parameters in order. Two configured parameters give arrays of length 4.
		int iniSize = params == null ? 2 : params.size() + 2;
		Class[] cParams = new Class[iniSize];
		Object[] values = new Object[iniSize];
		cParams[0] = Composite.class;
		cParams[1] = int.class;
		values[0] = tbParent;
		values[1] = SWT.NONE;
		if (!CollectionUtil.isEmpty(params)) {
			int i = 2;
			for (TabItemModel.ContainerParam containerParam : params) {
				cParams[i] = containerParam.getpClass();
				values[i] = containerParam.getValue();
				++i;
			}
		}
		// The class is loaded through this class's loader, and the result is cast to Composite.
		Composite newInstance = (Composite) ClassUtil
				.newInstance(this.getClass().getClassLoader(), containerClass.getName(), cParams, values);
		// Grids inside each new composite get the menu-pruning listener as soon as it is built.
		removeAuditMenuItem(newInstance);
		return newInstance;
	}
	public void removeAuditMenuItem(Composite cmpContainer){
		Control[] children = cmpContainer.getChildren();
		if (CollectionUtil.isEmpty(children)){
			return;
		}
		for (Control control : children){
			// The Grid branch is tested first, so a Grid's own children are not searched further.
			if (control instanceof Grid){
				addRemoveAuditMenuShowListener(control.getMenu());
			}else if (control instanceof  Composite){
				removeAuditMenuItem((Composite)control);
			}
		}

	}
	private void addRemoveAuditMenuShowListener(Menu menu) {
		if (menu ==null){
			return;
		}
		// Pruning runs each time the menu opens, so matching items added after this call are
		// removed as well.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent e) {
				MenuItem[] items = menu.getItems();
				if (CollectionUtil.isEmpty(items)){
					return;
				}
				for (MenuItem menuItem : items){
					if (isRemoveText(menuItem.getText())){
						Menu subMenu = menuItem.getMenu();
						// The submenu reference is read before the item is disposed, and is then
						// disposed itself.
						menuItem.dispose();
						if (subMenu!=null){
							subMenu.dispose();
						}
					}
				}
			}
			@Override
			public void menuHidden(MenuEvent e) { }
		});

	}
	private  boolean isRemoveText(String text) {
		if (!StringUtil.isStringEmptyOrNull(text)){
			// Null or empty text never matches. Any text containing either keyword does.
			if (text.contains("审前")||text.contains("审核")){
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the overload that takes a project, this one disposes without removing command
	 * listeners.
	 */
	public void disposeAllCacheContainer() {
		if (CollectionUtil.isMapEmpty(cacheContainer)) {
			return;
		}
		cacheContainer.forEach((k, v) -> {
			v.dispose();
		});
		cacheContainer.clear();
	}

	//刷新已缓存视图的功能状态
	public void refreshFuncStatus() {
		// 当前视图容器状态为空
		if (CollectionUtil.isMapEmpty(cacheContainer) || CollectionUtil.isEmpty(cacheContainer.values())) {
			return;
		}
		// distinct() keeps a composite shared by several keys from being refreshed twice. Only
		// composites that implement IRefreshFuncStatus are refreshed.
		cacheContainer.values().stream().distinct().forEach(comp -> {
			if (comp instanceof IRefreshFuncStatus) {
				IRefreshFuncStatus refreshFuncStatus = (IRefreshFuncStatus) comp;
				refreshFuncStatus.refreshFuncStatus();
			}
		});
	}
}
