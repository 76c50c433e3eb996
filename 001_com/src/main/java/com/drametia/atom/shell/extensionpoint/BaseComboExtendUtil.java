/*
 * Reads the combo extension point from the Eclipse extension registry once and keeps, for each
 * composite class name, an IComboExtend implementation with the item descriptors listed under it.
 * Privilege handlers named by the same elements are gathered into a shared list. iniTabExtendModel
 * must run before getCompositeExtendModel or addComboItem, or every lookup returns null.
 * addComboItem hands the caller's data and that class's item descriptors to the extension, which
 * adds the items itself. All state is static and shared by every caller.
 */
package com.drametia.atom.shell.extensionpoint;

import com.drametia.mole.filemanager.intf.IPrivilegeSupport;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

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

public class BaseComboExtendUtil {

	private static final String EXTEND_COMBO_EXTENSION_POINT_ID = "com.drametia.atom.comboextend.action";
	
	/**
	 * Keyed by each top-level element's "name" attribute; a later element with the same name
	 * replaces the earlier model through put.
	 */
	private static final Map<String, ComboExtendModel> expandMap = new HashMap<String, ComboExtendModel>();
	
	/**
	 * Returned only as an unmodifiable view by getIPrivilegeSupports, so callers see later
	 * additions but cannot change the list.
	 */
	private static final List<IPrivilegeSupport> privilegeSupports = new ArrayList<IPrivilegeSupport>();
	
	/**
	 * Set to true before the registry is read, so an empty registry or a parse stopped by an
	 * exception still leaves later calls doing nothing.
	 */
	private static boolean iniCombo = false;
	
	public static Collection<IPrivilegeSupport> getIPrivilegeSupports(){
		return Collections.unmodifiableCollection(privilegeSupports);
	}
	
	private static IConfigurationElement[] getExtendActionConfigElements() {
		final IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		final IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(EXTEND_COMBO_EXTENSION_POINT_ID);
		return configurationElements;
	}
	
	/**
	 * 解析并初始化combo扩展model
	 */
	public static void iniTabExtendModel(){
		if(iniCombo){
			return;
		}
		iniCombo = true;
		final IConfigurationElement[] configurationElements = getExtendActionConfigElements();
		if(CollectionUtil.isEmpty(configurationElements)){
			return ;
		}
		for(IConfigurationElement configurationElement : configurationElements){
			String clsName = configurationElement.getAttribute("name");//父combo的class
			String priCls = configurationElement.getAttribute("privilegeCls");//权限处理类
			IConfigurationElement[] subCofigs = configurationElement.getChildren();//父combo对应的item扩展添加元素集合
			// An element with no children is skipped whole: its privilegeCls and class are never
			// created and it gets no map entry.
			if(CollectionUtil.isEmpty(subCofigs)){
				continue;
			}
			if(!StringUtil.isStringEmptyOrNull(priCls)){
				try {
					// Creates the class named by the attribute; a result that is not an
					// IPrivilegeSupport is dropped, and a CoreException is only printed so parsing
					// goes on.
					Object compPriClass = configurationElement.createExecutableExtension("privilegeCls");
					if(compPriClass instanceof IPrivilegeSupport){
						IPrivilegeSupport priSupport = (IPrivilegeSupport) compPriClass;
						privilegeSupports.add(priSupport);
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			// The model is stored even when "class" cannot be created or is not an IComboExtend;
			// addComboItem then finds no extension and returns null.
			ComboExtendModel pModel = new ComboExtendModel();
			try {
				Object actionClass = configurationElement.createExecutableExtension("class");
				if(actionClass instanceof IComboExtend){
					pModel.setComboExtend((IComboExtend) actionClass);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
			List<ComboItemExtendModel> models = new ArrayList<ComboItemExtendModel>();
			for(IConfigurationElement subElement : subCofigs){
				ComboItemExtendModel model = new ComboItemExtendModel();
				models.add(model);
				// Long.valueOf throws NumberFormatException for a missing or non-numeric id; it is
				// not caught, so the remaining elements are never parsed.
				model.setId(Long.valueOf(subElement.getAttribute("id")));
				model.setName(subElement.getAttribute("name"));
				model.setShortName(subElement.getAttribute("shortName"));
				model.setDescription(subElement.getAttribute("description"));
			}
			pModel.setModels(models);
			expandMap.put(clsName, pModel);
		}
	}
	
	public static ComboExtendModel getCompositeExtendModel(String compositeClsName){
		return expandMap.get(compositeClsName);
	}
	
	/**
	 * 
	 * @param data item添加参数数据
	 * @param compositeClsName 扩展修改的界面class
	 * @return IComboExtend 扩展
	 */
	public static IComboExtend addComboItem(Object data,String compositeClsName){
		// Null comes back when init has not run, no element names this class, or its extension
		// could not be created.
		ComboExtendModel model = getCompositeExtendModel(compositeClsName);
		if(model==null){
			return null;
		}
		IComboExtend comboExtend = model.getComboExtend();
		if(comboExtend==null){
			return null;
		}
		// The item models go in child-element order.
		comboExtend.addComboItems(data,model.getModels());
		return comboExtend;
	}
}
