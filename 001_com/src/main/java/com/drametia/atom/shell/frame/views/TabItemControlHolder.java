/*
 * Creates and caches the content composites shown in the tabs of one CTabFolder, and reports their
 * creation and showing to listeners held in a static list shared by all instances. Tab models come
 * from view arrangements and are keyed by level, an underscore and the model name; the constructor
 * builds that map, and resetUnitNSpecComposite rebuilds it from a project's scheme. When
 * showCtabItem meets a tab with no control, it looks up the model, reuses a live cached composite
 * of the same container class or builds one by reflection, caches it under the key and sets it on
 * the tab. The refresh methods and disposeAllCacheContainer walk the cache, which can hold one
 * composite under several keys.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel.ContainerParam;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel.CreateCls;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemSchemePersistent;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.views.event.IProjectContainerEvent;
import com.drametia.atom.shell.frame.views.event.IProjectContainerEvent.ContainerEventType;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommandListener;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * TabItemControlHolder 
 * 描述: 以CTabItem为关联对象的容器控件缓存 <br>
 */
public class TabItemControlHolder {

	/**
	 * Shared by every holder instance; addEvent keeps it free of duplicates by equals, and
	 * notifyEvent calls the listeners in the order they were added.
	 */
	private static List<IProjectContainerEvent> events = new ArrayList<IProjectContainerEvent>();

	public static void addEvent(IProjectContainerEvent event) {
		if (!events.contains(event)) {
			events.add(event);
		}
	}

	/**
	 * Runs each registered listener synchronously on the calling thread; with none registered it
	 * does nothing.
	 */
	public static void notifyEvent(Control cmpContainer, ContainerEventType eventType) {
		for (IProjectContainerEvent event : events) {
			event.trigger(cmpContainer, eventType);
		}
	}

	// 缓存容器key 值来源于genTabModelPrefix(level) + tabModelName
	private Map<String, Composite> cacheContainer = new HashMap<>();

	/**
	 * Passed as parent to every reflectively built container, so all cached composites are
	 * children of this folder.
	 */
	private CTabFolder tbParent;

	// key 值来源于genTabModelPrefix(level) + tabModelName
	private Map<String, TabItemModel> tabItemModelMap;

	public TabItemControlHolder(CTabFolder tbParent, List<TabItemViewsArrange> viewArranges) {
		super();
		this.tbParent = tbParent;
		genTabItemModelMap(viewArranges);
	}

	private void genTabItemModelMap(List<TabItemViewsArrange> viewArranges) {
		// A fresh map is made on each call, so models from an earlier arrangement drop out; a
		// later model with the same level and name overwrites an earlier one.
		tabItemModelMap = new HashMap<>();
		for (TabItemViewsArrange tabItemViewsArrange : viewArranges) {
			List<TabItemModel> tabItems = tabItemViewsArrange.getTabItems();
			for (TabItemModel tabItemModel : tabItems) {
				// For example, level "unit" and model name "Cost" give the key "unit_Cost".
				tabItemModelMap.put(genTabModelPrefix(tabItemViewsArrange.getLevel()) + tabItemModel.getName(),
						tabItemModel);
			}
		}
	}
	
	/**
	 * getCacheComposite(描述)
	 *  因为cacheContainer的存储key 来源于genTabModelPrefix(level) + tabModelName ，
	 *  当切换多项目时，若level未切换，tabModelName相同的情况下，  cacheContainer的key都会重复，
	 *  此时若仅根据key去取数据，则返回的结果是不对的。
	 *  <br>
	 * @param model
	 * @return
	 * <br>
	 */
	private Composite getCacheComposite(TabItemModel model) {
		if (cacheContainer.isEmpty()) {
			return null;
		}
		//根据tabmodel来寻找到对应的composite
		Set<Entry<String, Composite>> entrySet = cacheContainer.entrySet();
		// Matching is by container class name, not by key: a live composite built for another
		// level or model of the same class is returned and so shared.
		for (Entry<String, Composite> entry : entrySet) {
			CreateCls cls = model.getContainerClass();
			Composite com = entry.getValue();
			// Disposed entries are skipped so a composite destroyed elsewhere is not handed back.
			if (com.isDisposed()) {
				continue;
			}
			// 类名
			if (com.getClass().getName().equals(cls.getName())) {
				return com;
			}
		}
		return null;
	}
	
	/**
	 * resetUnitNSpecComposite(描述) 根据项目的视图方案重新生成tabItemModelMap <br>
	 */
	public void resetUnitNSpecComposite(Project project) {
		// Only the model map is rebuilt; composites already in the cache remain and can still be
		// matched by class name.
		List<TabItemViewsArrange> tabItemsArrangeList = TabItemSchemePersistent.getViewsArranges(project);
		genTabItemModelMap(tabItemsArrangeList);
	}

	private String genTabModelPrefix(String level) {
		return level + "_";
	}

	/**
	 * showCtabItem(描述) <br>
	 * 
	 * @param project
	 * @param tabItem
	 * @param level
	 */
	public void showCtabItem(Project project, CTabItem tabItem, String level) {
		// tabitem 中没有control 代表控件没有被创建过
		Control control = tabItem.getControl();
		// A tab that already holds a control skips lookup and creation but still fires SHOW.
		if (control == null) {
			String modelKey = genTabModelPrefix(level) + tabItem.getText();
			// The tab's text must equal the model name under this level for the lookup to find the
			// model.
			TabItemModel tabItemModel = tabItemModelMap.get(modelKey);
			// 创建tabitem 的容器
			Composite cmpContainer = createTabModelContainer(project, level, tabItemModel);
			tabItem.setControl(cmpContainer);
			control = cmpContainer;
		}

		notifyEvent(control, ContainerEventType.SHOW);
	}

	/**
	 * isCacheContainer(描述) <br>
	 * @param tabItem
	 * @param level
	 * @return <br>
	 */
	public boolean isCacheContainer(CTabItem tabItem, String level) {
		// True when any live cached composite has the container class of this tab's model, even if
		// it was cached under another key.
		Composite cmpContainer = getCacheComposite(tabItem,level);
		if (cmpContainer != null) {
			return true;
		}

		return false;
	}
	
	private Composite getCacheComposite(CTabItem tabItem, String level) {
		
		String modelKey = genTabModelPrefix(level) + tabItem.getText();
		TabItemModel tabItemModel = tabItemModelMap.get(modelKey);
		return getCacheComposite(tabItemModel);
	}

	/**
	 * createTabModelContainer(描述) <br>
	 * 
	 * @param level
	 * @param tabItemModel
	 * @return
	 */
	protected Composite createTabModelContainer(Project proejct, String level,
			TabItemModel tabItemModel) {
		String key = genTabModelPrefix(level) + tabItemModel.getName();
		// 已经创建,从缓存中取
		Composite cmpContainer = getCacheComposite(tabItemModel);
		// Only a newly built composite fires CREATE and disposes the one previously cached under
		// this key; when one is reused, the old entry under the key is simply overwritten without
		// disposal.
		if (cmpContainer == null) {
			cmpContainer = createContainerComposite(tabItemModel);
			notifyEvent(cmpContainer, ContainerEventType.CREATE);
			// 释放该key下过期的界面构件
			disposeExpireContainer(proejct, key);
		}
		if (cmpContainer != null) {
			// A reused composite is also stored under this key, which is how one instance comes to
			// appear under several keys.
			cacheContainer.put(key, cmpContainer);
		}

		return cmpContainer;
	}


	/**
	 * createContainerComposite(描述)
	 *  创建容器<br>
	 * @param tabItemModel
	 * @return
	 * <br>
	 */
	private Composite createContainerComposite(TabItemModel tabItemModel) {
		Composite cmpContainer = createContainer(tabItemModel);
		
		// Containers implementing IRefreshFuncStatus get their command button states set once,
		// right after construction.
		if (cmpContainer instanceof IRefreshFuncStatus) {
			IRefreshFuncStatus refFunc = (IRefreshFuncStatus)cmpContainer;
			//创建后为当前TabItem 建立可触发的命令的按钮状态
			refFunc.refreshFuncStatus();
		}
		// 设置容器背景色
		if (cmpContainer != null) {
			ColorUtils.setControlBackground(cmpContainer);
		}
		return cmpContainer;
	}

	/**
	 * createAllContainer(描述) 预先创建好所有Container，这样避免了多次的创建Composite操作的时间 <br>
	 * 
	 * @param tabItemsArrangeList
	 */
	public void createAllContainerComposite(List<TabItemViewsArrange> tabItemsArrangeList) {
		if (CollectionUtil.isEmpty(tabItemsArrangeList)) {
			return;
		}

		for (TabItemViewsArrange tabItemViewsArrange : tabItemsArrangeList) {
			String level = tabItemViewsArrange.getLevel();
			List<TabItemModel> tabItemModelList = tabItemViewsArrange.getTabItems();

			for (TabItemModel tabItemModel : tabItemModelList) {
				String key = genTabModelPrefix(level) + tabItemModel.getName();
				// 已经创建,从缓存中取
				Composite cmpContainer = getCacheComposite(tabItemModel);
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

	/**
	 * disposeAllCacheContainer(描述)
	 * 清空Cache 之前的构件 <br>
	 */
	public void disposeAllCacheContainer(Project project) {
		if (CollectionUtil.isMapEmpty(cacheContainer)) {
			return;
		}
		// Each entry is visited, so a composite stored under several keys is reached once per key;
		// on later visits it is already disposed and removeCommandListener returns at once.
		cacheContainer.forEach((key, cmp) -> {
			// 卸载命令监听
			removeCommandListener(project, cmp);
			// 销毁界面控件
			cmp.dispose();
		}

		);

		// Clearing after the loop leaves the cache empty, so later lookups build new composites.
		cacheContainer.clear();

	}

	/**
	 * disposeExpireContainer(描述) <br>
	 * 
	 * @param key
	 */
	protected void disposeExpireContainer(Project project, String key) {
		Composite orig = cacheContainer.get(key);
		// The frequency of 1 spares a composite other keys still reference; if the same instance
		// sits under two keys the count is 2 and nothing is disposed.
		if (orig != null && !orig.isDisposed() && Collections.frequency(cacheContainer.values(), orig) == 1) {
			removeCommandListener(project, orig);
			orig.dispose();

		}

	}

	/**
	 * removeCommandListener(描述)
	 * 递归卸载控件及其子Composite的命令监听<br>
	 * @param project
	 * @param ctrl
	 * <br>
	 */
	private void removeCommandListener(final Project project, Composite ctrl) {
		if (ctrl == null || ctrl.isDisposed()) {
			return;
		}

		if (ctrl instanceof ICommandListener) {
			// Removal is done against the given project.
			CommandHistoryManager.getInstance().removeListener(project, (ICommandListener)ctrl);
		}
		Control[] subCtrls = ctrl.getChildren();
		if (CollectionUtil.isEmpty(subCtrls)) {
			return;
		}
		// Descends depth-first only into child Composites, since in SWT only they can hold further
		// children.
		Stream.of(subCtrls).forEach( c-> {
			if (!(c instanceof Composite)) {
				return;
			}
			removeCommandListener(project, (Composite)c);
		});
	}

	/**
	 * 
	 * @param refCls TreeAndTableComposite.class
	 * <br>
	 */
	public <E extends IRefreshable> void refreshComposite(Class<E> refCls) {
		if (cacheContainer.isEmpty()) {
			return;
		}
		// 同一个Composite实例可能对应多个key，只刷新一次
		Set<Composite> refreshedCmp = new HashSet<Composite>();
		Set<Entry<String, Composite>> entrySet = cacheContainer.entrySet();
		for (Entry<String, Composite> entry : entrySet) {

			Composite needRefreshCmp = entry.getValue();
			if (needRefreshCmp.isDisposed() || refreshedCmp.contains(needRefreshCmp)) {
				continue;
			}
			// Exact class equality, so subclasses of refCls are not refreshed.
			if (!(needRefreshCmp.getClass() == refCls)) {
				continue;
			}
			// Marked before refreshing so a second key holding the same instance is skipped.
			refreshedCmp.add(needRefreshCmp);
			((IRefreshable)needRefreshCmp).performRefresh();
		}

	}

	/**
	 * createContainer(描述) 通过反射创建容器，构造参数为(父控件, style, 配置的参数...) <br>
	 * 
	 * @param tabItemModel
	 * @return <br>
	 */
	private Composite createContainer(TabItemModel tabItemModel) {
		CreateCls containerClass = tabItemModel.getContainerClass();
		List<ContainerParam> params = containerClass.getParams();

		// Two fixed leading arguments, the parent folder and SWT.NONE, precede the configured
		// ones; for example one configured param gives arrays of length 3 with it at index 2.
		int iniSize = (params == null) ? 2 : params.size() + 2;
		Class<?>[] cParams = new Class[iniSize];
		Object[] values = new Object[iniSize];

		cParams[0] = Composite.class;
		cParams[1] = int.class;

		values[0] = tbParent;
		values[1] = SWT.NONE;

		if (!CollectionUtil.isEmpty(params)) {
			int i = 2;
			for (ContainerParam containerParam : params) {
				// The declared class, not the runtime class of the value, is what goes into the
				// constructor signature.
				cParams[i] = containerParam.getpClass();
				values[i] = containerParam.getValue();
				i++;
			}
		}
		// The container class is loaded through this class's class loader.
		return (Composite)ClassUtil.newInstance(getClass().getClassLoader(), containerClass.getName(),
				cParams, values);
	}

	/**
	 * refreshFuncStatus(描述)
	 * 刷新所有界面(有状态触发的界面类)的状态 <br>
	 * 
	 */
	public void refreshFuncStatus() {
		if (CollectionUtil.isMapEmpty(cacheContainer) || CollectionUtil.isEmpty(cacheContainer.values())) {
			return;
		}


		// distinct() makes each composite refresh once even when it is cached under several keys.
		cacheContainer.values().stream().distinct().forEach(com -> {
			if (com instanceof IRefreshFuncStatus) {
				IRefreshFuncStatus refFunc = (IRefreshFuncStatus)com;
				refFunc.refreshFuncStatus();
			}
		});

	}

}
