/*
 * Adds plug-in tabs to a tab folder. The contributions are read once from the platform extension
 * registry when the singleton is created. Each call to addTabFolderExtend creates a new instance
 * of every element's "extendCls" class. Each instance adds its tab using the element's "text" and
 * "before" attributes. The call returns the pairs of extension and created tab item.
 */
package com.drametia.atom.shell.tabfolder.extend;

import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuples;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

public class TabFolderExtendManager {

	/**
	 * Read once in the constructor; the registry is not queried again on later calls.
	 */
	private IConfigurationElement[] extendElements;

	private static TabFolderExtendManager instance = new TabFolderExtendManager();

	private static final String TABFOLDER_EXTEND_ID = "com.drametia.atomshell.tabfolderextend";
	
	private TabFolderExtendManager(){
		extendElements = getTabfolderExtendConfigElements();
	}
	
	
	private IConfigurationElement[] getTabfolderExtendConfigElements(){
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IConfigurationElement[] configurationElements = extensionRegistry
				.getConfigurationElementsFor(TABFOLDER_EXTEND_ID);
		return configurationElements;
	}
	
	
	public static Tuples<ITabFolderExtend,CTabItem> addTabFolderExtend(ISelectionDialogReceiver receiver,CTabFolder tabFolder){
		IConfigurationElement[] extendElements = instance.extendElements;
		Tuples<ITabFolderExtend,CTabItem> result = new Tuples<>();
		// A null or empty set of contributions gives an empty result.
		if(CollectionUtil.isEmpty(extendElements)){
			return result;
		}
		
		Object actionClass = null;
		for(IConfigurationElement extendElement : extendElements){
			String text = extendElement.getAttribute("text");
			String before = extendElement.getAttribute("before");
			// Reset on each loop so a failed creation does not reuse the previous element's
			// instance.
			actionClass = null;
			try {
				// A new instance is created on every call; if creation fails, the stack trace is
				// printed and the element is skipped.
				actionClass = extendElement.createExecutableExtension("extendCls");
			} catch (CoreException e) {
				e.printStackTrace();
			}
			// Classes that do not implement ITabFolderExtend are skipped without any message.
			if(actionClass instanceof ITabFolderExtend){
				ITabFolderExtend tabExtend = (ITabFolderExtend)actionClass;
				result.add(tabExtend,tabExtend.addTabItem(receiver, tabFolder, text, before));
			}
		}
		return result;
		
	}
}
