/*
 * Reads the view extension point into lists of action descriptors keyed by composite class name,
 * and collects any privilege handlers. The build methods then pick the models whose position fits
 * their target and create buttons, tool items, menu items or JFace actions. Each created control
 * runs its model's IViewExtendAction with the data object given at build time. Paths decide
 * placement: "pre:" puts the new entry at the index of a named sibling, and "sub:" walks down
 * submenus. iniExtendActionModel must run before any build call, or lookups find nothing and the
 * builders add nothing.
 */
package com.drametia.atom.shell.extensionpoint;

import com.drametia.mole.filemanager.intf.IPrivilegeSupport;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.internal.framework.BundleContextImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;

/**
 * Builds contributions from com.drametia.atom.view.extend. Each entry names a Composite class and
 * lists actions whose position puts them in a button bar, a toolbar or a popup menu.
 */
public class BaseUIFuncExtendUtil {

	/**
	 * Positions are compared ignoring case; a model whose position matches none of the values used
	 * by a builder is never built.
	 */
	private static final String CONST_POPMENU = "popmenu";
	private static final String CONST_TOOLBAR = "toolbar";
	private static final String CONST_BUTTONBAR = "buttonbar";
	private static final String CONST_TABFOLDER = "tabfolder";
	
	private static final String PRETEXT = "pre:";
	/**
	 * Used only by the Menu overload of buildGridPopMenu; the MenuManager overload prints a
	 * message and appends the action at the end instead.
	 */
	private static final String SUBTEXT = "sub:";
	
	private static final String EXTEND_ATTIONS_EXTENSION_POINT_ID = "com.drametia.atom.view.extend";
	
	/**
	 * Each list keeps registry order, and the build methods add controls in that order.
	 */
	private static final Map<String, List<ExtendActionModel>> extendActionMap = new HashMap<String, List<ExtendActionModel>>();
	
	private static final List<IPrivilegeSupport> privilegeSupports = new ArrayList<IPrivilegeSupport>();
	
	public static Collection<IPrivilegeSupport> getIPrivilegeSupports(){
		return Collections.unmodifiableCollection(privilegeSupports);
	}
	
	private static IConfigurationElement[] getExtendActionConfigElements() {
		final IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		final IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(EXTEND_ATTIONS_EXTENSION_POINT_ID);
		return configurationElements;
	}
	
	/**
	 * There is no guard flag: each call reads the registry again and, for a name already in the
	 * map, appends the new models, so two calls build every contribution twice.
	 */
	public static void iniExtendActionModel(){
		final IConfigurationElement[] configurationElements = getExtendActionConfigElements();
		if(CollectionUtil.isEmpty(configurationElements)){
			return ;
		}
		for(IConfigurationElement configurationElement : configurationElements){
			String clsName = configurationElement.getAttribute("name");//Composite class
			String priCls = configurationElement.getAttribute("privilegeCls");//权限处理类
			IConfigurationElement[] subCofigs = configurationElement.getChildren();
			if(CollectionUtil.isEmpty(subCofigs)){
				continue;
			}
			if(!StringUtil.isStringEmptyOrNull(priCls)){
				try {
					Object compPriClass = configurationElement.createExecutableExtension("privilegeCls");
					if(compPriClass instanceof IPrivilegeSupport){
						IPrivilegeSupport priSupport = (IPrivilegeSupport) compPriClass;
						privilegeSupports.add(priSupport);
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			List<ExtendActionModel> models = new ArrayList<ExtendActionModel>();
			for(IConfigurationElement subElement : subCofigs){
				ExtendActionModel model = new ExtendActionModel();
				// The model joins the list before its action is set, so a child whose class fails
				// or is not an IViewExtendAction still produces a control, with no action
				// assigned.
				models.add(model);
				model.setId(subElement.getAttribute("id"));
				model.setName(subElement.getAttribute("name"));
				model.setPath(subElement.getAttribute("path"));
				model.setPosition(subElement.getAttribute("position"));
				model.setIconPath(subElement.getAttribute("icon"));
				model.setBundleName(configurationElement.getNamespaceIdentifier());
				try {
					Object actionClass = subElement.createExecutableExtension("class");
					if(actionClass instanceof IViewExtendAction){
						model.setExtendAction((IViewExtendAction) actionClass);
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			if(extendActionMap.containsKey(clsName)){
				List<ExtendActionModel> list = extendActionMap.get(clsName);
				if(list==null){
					list = new ArrayList<ExtendActionModel>();
				}
				list.addAll(models);
			}else{
				extendActionMap.put(clsName, models);
			}
		}
	}
	
	public static List<ExtendActionModel> getCompositeExtendModel(String compositeClsName){
		return extendActionMap.get(compositeClsName);
	}
	
	/**
	 * 构建按钮ButtonBar
	 * @param data Button的添加参数数据
	 * @param composite 按钮所在的Composite对象
	 * @param compositeClsName 扩展修改的界面class
	 */
	public static void buildButtonBar(final Object data,Composite composite,String compositeClsName){
		List<ExtendActionModel> models = getCompositeExtendModel(compositeClsName);
		if(CollectionUtil.isEmpty(models)){
			return;
		}
		for(final ExtendActionModel model : models){
			// Buttons are appended in model order and the path is ignored; each listener keeps its
			// own final model and the shared data.
			if(!CONST_BUTTONBAR.equalsIgnoreCase(model.getPosition())){
				continue;
			}
			Button buttonItem = new Button(composite, SWT.NONE);
			buttonItem.setText(model.getName());
			buttonItem.setImage(getImage(model));
			buttonItem.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					model.getExtendAction().doAction(data);
				}
			});
		}
		composite.pack();
	}
	
	/**
	 * 构建ToolBar扩展
	 * @param data ToolItem的添加参数数据
	 * @param toolBar 扩展修改的ToolBar对象
	 * @param compositeClsName 扩展修改的界面class
	 */
	public static void buildToolBar(final Object data,ToolBar toolBar,String compositeClsName){
		List<ExtendActionModel> models = getCompositeExtendModel(compositeClsName);
		if(CollectionUtil.isEmpty(models)){
			// The toolbar is packed even when there are no models; buildButtonBar returns without
			// packing in that case.
			toolBar.pack();
			return;
		}
		for(final ExtendActionModel model : models){
			if(!CONST_TOOLBAR.equalsIgnoreCase(model.getPosition())){
				continue;
			}
			String path = model.getPath();
			ToolItem toolItem = null;
			// Example: items "Open", "Save" and path "pre:save" give "save", which matches "Save"
			// at index 1; the new item goes to 1 and Save moves to 2. Several models aimed at the
			// same target each land just before it, in model order.
			if(!StringUtil.isStringEmptyOrNull(path) && path.toLowerCase().startsWith(PRETEXT)){
				path = path.substring(PRETEXT.length());
				toolItem = getToolItem(toolBar, path);
			}
			int index = toolBar.getItemCount();
			if(toolItem != null){
				index = toolBar.indexOf(toolItem);
			}
			ToolItem newToolItem = new ToolItem(toolBar, SWT.NONE, index);
			newToolItem.setText(model.getName());
			newToolItem.setImage(getImage(model));
			newToolItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					model.getExtendAction().doAction(data);
				}
			});
		}
		toolBar.pack();
	}
	
	private static Image getImage(ExtendActionModel model){
		if(model == null || StringUtil.isStringEmptyOrNull(model.getIconPath())){
			return null;
		}
		Bundle bundle = Platform.getBundle(model.getBundleName());
		// Without a bundle of that name there is no image; otherwise the icon resolves against the
		// bundle activator's class as in the tab builder.
		if(bundle==null){
			return null;
		}
		BundleContextImpl context = (BundleContextImpl) bundle.getBundleContext();
	    Object value = ClassUtil.getFieldValue(BundleContextImpl.class, "activator", context);
	    if(value instanceof BundleActivator){
	    	return ResourceManager.getImage(value.getClass(), model.getIconPath());
	    }
	    return null;
	}
	
	private static ToolItem getToolItem(ToolBar toolBar,String name){
		if(toolBar == null || StringUtil.isStringEmptyOrNull(name)){
			return null;
		}
		for(ToolItem toolItem : toolBar.getItems()){
			// The name is trimmed and compared ignoring case with the whole item text.
			if(name.trim().equalsIgnoreCase(toolItem.getText())){
				return toolItem;
			}
		}
		return null;
	}
	
	/**
	 * 构建菜单PopMenu扩展
	 * @param menu Menu对象,将在此对象上进行扩展，子菜单扩展
	 * @param data Menu的添加菜单元素参数数据
	 * @param compositeClsName 扩展修改的界面class
	 */
	public static void buildGridPopMenu(final Menu menu,final Object data,String compositeClsName){
		List<ExtendActionModel> models = getCompositeExtendModel(compositeClsName);
		if(CollectionUtil.isEmpty(models)){
			return;
		}
		if(menu == null || menu.isDisposed()){
			return;
		}
		// Kept so that each model's path search starts again from the top-level menu.
		Menu orinMenu = menu;
		for(final ExtendActionModel model : models){
			if(!CONST_POPMENU.equalsIgnoreCase(model.getPosition())){
				continue;
			}
			Menu menu2 = orinMenu;
			String path = model.getPath();
			MenuItem menuItem = null;
			// Example: "sub:Edit\Format" becomes "Edit/Format", then ["Edit","Format"]. "Edit" is
			// found in the root and the search moves into its submenu; "Format" is found there.
			// The new item goes into Edit's submenu at Format's index. If an item on the way has
			// no submenu, the loop stops and the item goes before it in its own menu.
			if(path != null && path.toLowerCase().startsWith(SUBTEXT)){
				path = path.substring(SUBTEXT.length());
				path = path.replaceAll("\\\\", "/");
				String[] names = path.split("/");
				Menu findMenu = menu2;
				for(String name : names){
					menuItem = getMenuItem(findMenu, name);
					if(menuItem == null){
						// This is a return, not a continue: one unmatched segment ends the method,
						// so no later model is built either.
						return;
					}
					menu2 = findMenu;
					findMenu = menuItem.getMenu();
					if(findMenu == null){
						break;
					}
				}
			}else if(path != null){
				// Outside "sub:", the "pre:" prefix is optional and the text is searched only in
				// the root menu. A null path leaves menuItem null, so the item is appended.
				if(path.toLowerCase().startsWith(PRETEXT)){
					path = path.substring(PRETEXT.length());
				}
				menuItem = getMenuItem(menu2, path);
			}
			if(menu2==null){
				return;
			}
			int index = menu2.getItemCount();
			if(menu2 != null && menuItem != null){
				index = menu2.indexOf(menuItem);
			}
			createMenuItem(data, menu2, model, index);
		}
	}
	/**
	 * 构建菜单PopMenu扩展
	 * @param menuManager MenuManager对象,将在此对象上进行扩展
	 * @param data Menu的添加菜单元素参数数据
	 * @param compositeClsName 扩展修改的界面class
	 */
	public static void buildGridPopMenu(MenuManager menuManager,final Object data,String compositeClsName){
		// Adds JFace actions instead of SWT items; paths follow the same "pre:" rules but match
		// whole action texts.
		List<ExtendActionModel> models = getCompositeExtendModel(compositeClsName);
		if(CollectionUtil.isEmpty(models)){
			return;
		}
		if(menuManager == null){
			return;
		}
		for(final ExtendActionModel model : models){
			if(!CONST_POPMENU.equalsIgnoreCase(model.getPosition())){
				continue;
			}
			String path = model.getPath();
			Tuple<Integer, IContributionItem> tCItem = null;
			if(path != null && path.toLowerCase().startsWith(SUBTEXT)){
				System.out.println("MenuManager暂不支持子菜单，有实现MenuManager子菜单的联系我!!!");
			}else if(path != null){
				if(path.toLowerCase().startsWith(PRETEXT)){
					path = path.substring(PRETEXT.length());
				}
				tCItem = getContributeItem(menuManager, path);
			}
			if(menuManager == null){
				return;
			}
			// A null tCItem, from a "sub:" path, a null path or no match, makes addMenuAction
			// append the action at the end.
			addMenuAction(menuManager, data, model, tCItem);
		}
	}
	
	private static void addMenuAction(MenuManager menuManager, final Object data, final ExtendActionModel model,
			Tuple<Integer, IContributionItem> tCItem) {
		// With an id on the target item, the action is inserted before that id; without one it
		// goes at the index found by getContributeItem. Example: Copy at index 0 with no id gives
		// insert(0, ...), so the new action comes first.
		Action action = createAction(data, model);
		if(tCItem == null){
			menuManager.add(action);
		}else{
			IContributionItem right = tCItem.right();
			if(StringUtil.isStringEmptyOrNull(right.getId())){
				menuManager.insert(tCItem.left(), new ActionContributionItem(action));
			}else{
				menuManager.insertBefore(right.getId(), action);
			}
		}
	}
	
	private static Tuple<Integer, IContributionItem> getContributeItem(MenuManager manager,String name){
		// Only ActionContributionItems are checked; separators, groups and sub-managers are
		// skipped but still count toward the index returned with the item.
		IContributionItem[] items = manager.getItems();
		if(CollectionUtil.isEmpty(items)){
			return null;
		}
		for(int i =0;i<items.length;i++){
			IContributionItem iContributionItem = items[i];
			if(iContributionItem instanceof ActionContributionItem){
				ActionContributionItem item = (ActionContributionItem) iContributionItem;
				String text = item.getAction().getText();
				// Whole-text match ignoring case, without trimming; an action with null text never
				// matches.
				if(name.equalsIgnoreCase(text)){
					return new Tuple<Integer, IContributionItem>(i,item);
				}
			}
		}
		return null;
	}
	
	private static Action createAction(final Object data,final ExtendActionModel model){
		Action action = new Action(model.getName()) {
			@Override
			public void run() {
				model.getExtendAction().doAction(data);
			}
		};
		// The action gets an image descriptor only when getImage finds an icon; otherwise it shows
		// text only.
		Image image = getImage(model);
		if(image != null){
			action.setImageDescriptor(ImageDescriptor.createFromImage(image));
		}
		return action;
	}
	
	private static MenuItem createMenuItem(final Object data,final Menu menu,final ExtendActionModel model,int index){
		// The index must lie between 0 and the menu's item count or SWT throws; callers take it
		// from getItemCount or indexOf.
		MenuItem createMenu = new MenuItem(menu, SWT.NONE, index);
		createMenu.setText(model.getName());
		createMenu.setImage(getImage(model));
		createMenu.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				model.getExtendAction().doAction(data);
			}
		});
		return createMenu;
	}
	
	private static MenuItem getMenuItem(Menu menu,String name){
		if(menu == null){
			return null;
		}
		for(MenuItem mi : menu.getItems()){
			// Case-sensitive prefix match with no trim, first item wins: "Ex" matches "Export" if
			// it comes before "Exit", and an empty name matches the first item.
			if(mi.getText().startsWith(name)){
				return mi;
			}
		}
		return null;
	}
}
