/*
 * Parses the tab extension point once into lists of tab descriptors keyed by composite class name.
 * buildTabFolder then inserts one CTabItem into a caller's CTabFolder and lets a new
 * IViewTabExtend instance fill it. During parsing, each child's class is instantiated only to
 * check its type and keep its Class; a fresh instance is made on every build. Icons are loaded
 * relative to the activator class of the bundle that contributed the element. iniTabExtendModel
 * must run before buildTabFolder, which otherwise finds no models and returns null.
 */
package com.drametia.atom.shell.extensionpoint;

import com.drametia.mole.filemanager.intf.IPrivilegeSupport;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.internal.framework.BundleContextImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;

public class BaseTabExpandUtil {

	/**
	 * Compared ignoring case with the first model's position; any other position makes
	 * buildTabFolder return null.
	 */
	private static final String CONST_TABFOLDER = "tabfolder";
	
	/**
	 * A path that starts with this prefix, in any case, names an existing tab text; the new tab is
	 * inserted at that tab's index.
	 */
	private static final String PRETEXT = "pre:";
	
	private static final String EXTEND_TABITEMS_EXTENSION_POINT_ID = "com.drametia.atom.view.tabextend";
	
	private static final Map<String, List<ExpandConfigModel>> expandMap = new HashMap<String, List<ExpandConfigModel>>();
	
	private static final List<IPrivilegeSupport> privilegeSupports = new ArrayList<IPrivilegeSupport>();
	
	/**
	 * Set before the registry is read, so a second call returns at once even if the first found
	 * nothing or stopped on an exception.
	 */
	private static boolean iniTabExtend = false;
	
	private static IConfigurationElement[] getExtendActionConfigElements() {
		final IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		final IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(EXTEND_TABITEMS_EXTENSION_POINT_ID);
		return configurationElements;
	}
	
	/**
	 * 解析扩展功能保存到Model中
	 */
	public static void iniTabExtendModel(){
		if(iniTabExtend){
			return;
		}
		iniTabExtend = true;
		final IConfigurationElement[] configurationElements = getExtendActionConfigElements();
		if(CollectionUtil.isEmpty(configurationElements)){
			return ;
		}
		for(IConfigurationElement configurationElement : configurationElements){
			String clsName = configurationElement.getAttribute("name");//父容器的class
			String priCls = configurationElement.getAttribute("privilegeCls");//权限处理类
			IConfigurationElement[] subCofigs = configurationElement.getChildren();//父容器对应的tab元素集合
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
			// Only children whose class can be created and implements IViewTabExtend reach this
			// list; others are dropped after printing the error.
			List<ExpandConfigModel> models = new ArrayList<ExpandConfigModel>();
			for(IConfigurationElement subElement : subCofigs){
				ExpandConfigModel model = new ExpandConfigModel();
				model.setId(subElement.getAttribute("id"));
				model.setName(subElement.getAttribute("name"));
				model.setPath(subElement.getAttribute("path"));
				model.setPosition(subElement.getAttribute("position"));
				model.setIconPath(subElement.getAttribute("icon"));
				// The bundle name comes from the parent element's namespace identifier; getImage
				// uses it to find the bundle that holds the icon.
				model.setBundleName(configurationElement.getNamespaceIdentifier());
				try {
					Object actionClass = subElement.createExecutableExtension("class");
					if(actionClass instanceof IViewTabExtend){
						// Keeps the runtime class, not the instance; buildTabFolder calls
						// newInstance on it, so that class needs an accessible no-argument
						// constructor.
						model.setTabExtendCls((Class) actionClass.getClass());
						models.add(model);
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			// A name seen before appends to its existing list, so contributions from several
			// elements for one composite build up in registry order.
			if(expandMap.containsKey(clsName)){
				List<ExpandConfigModel> list = expandMap.get(clsName);
				if(list==null){
					list = new ArrayList<ExpandConfigModel>();
				}
				list.addAll(models);
			}else{
				expandMap.put(clsName, models);
			}
		}
	}
	
	private static List<ExpandConfigModel> getCompositeExtendModel(String compositeClsName){
		return expandMap.get(compositeClsName);
	}
	
	/**
	 * 构建TabFolder增加扩展
	 * @param data 扩展参数数据，新建的CTabItem控件放入其中
	 * @param tabFolder TabFolder需要增加扩展的容器
	 * @param compositeClsName Composite增加扩展的容器
	 * @return 当前扩展的容器，若没有扩展返回null
	 */
	public static IViewTabExtend buildTabFolder(Map<String,Object> data,CTabFolder tabFolder,String compositeClsName){
		List<ExpandConfigModel> models = getCompositeExtendModel(compositeClsName);
		if(CollectionUtil.isEmpty(models)){
			return null;
		}
		// Only the first model for the composite is used here; later entries for the same class
		// are never built by this method.
		ExpandConfigModel model = models.get(0);
		if(!CONST_TABFOLDER.equalsIgnoreCase(model.getPosition())){
			return null;
		}
		String path = model.getPath();
		CTabItem tabItem = null;
		// Example: path "Pre:General" becomes "General"; if tab "General" sits at index 2, the new
		// tab is created at 2 and General moves to 3. With no prefix or no match, the tab is
		// appended at getItemCount.
		if(!StringUtil.isStringEmptyOrNull(path) && path.toLowerCase().startsWith(PRETEXT)){
			path = path.substring(PRETEXT.length());
			tabItem = getTabItem(tabFolder, path);
		}
		int index = tabFolder.getItemCount();
		if(tabItem != null){
			index = tabFolder.indexOf(tabItem);
		}
		CTabItem newTabItem = new CTabItem(tabFolder, SWT.NONE, index);
		newTabItem.setText(model.getName());
		newTabItem.setImage(getImage(model));
		// The new tab is put into the caller's map under "CONTROL_KEY" before the extension runs,
		// so createTabItemControl can fetch it from data.
		data.put("CONTROL_KEY", newTabItem);
		Class<IViewTabExtend> tabExtendCls = model.getTabExtendCls();
		try {
			// If newInstance fails, the error is printed, the tab already created stays in the
			// folder, and null is returned.
			IViewTabExtend viewTabExtend = tabExtendCls.newInstance();
			viewTabExtend.createTabItemControl(data);
			tabFolder.pack();
			return viewTabExtend;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Finds the bundle by name, reads the "activator" field of its BundleContextImpl through
	 * ClassUtil, and asks ResourceManager for the icon path relative to the activator's class.
	 * Returns null with no icon path or when the field holds no BundleActivator.
	 */
	private static Image getImage(ExpandConfigModel model){
		if(model == null || StringUtil.isStringEmptyOrNull(model.getIconPath())){
			return null;
		}
		Bundle bundle = Platform.getBundle(model.getBundleName());
		BundleContextImpl context = (BundleContextImpl) bundle.getBundleContext();
	    Object value = ClassUtil.getFieldValue(BundleContextImpl.class, "activator", context);
	    if(value instanceof BundleActivator){
	    	return ResourceManager.getImage(value.getClass(), model.getIconPath());
	    }
	    return null;
	}
	
	private static CTabItem getTabItem(CTabFolder tabFolder,String name){
		if(tabFolder == null || StringUtil.isStringEmptyOrNull(name)){
			return null;
		}
		for(CTabItem tabItem : tabFolder.getItems()){
			// The name is trimmed and compared ignoring case with the whole tab text; the first
			// matching tab wins.
			if(name.trim().equalsIgnoreCase(tabItem.getText())){
				return tabItem;
			}
		}
		return null;
	}
}
