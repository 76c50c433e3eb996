/*
 * Looks up contributions to the extension point com.drametia.mole.expand and creates the first
 * one's class attribute as an IExpandExtend, returning null when there is none, when the object
 * has another type, or when creation throws a CoreException.
 */
package com.drametia.atom.material;

import com.drametia.atom.shell.util.inf.IExpandExtend;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ExpandPluginUtil {
	
	private static final String ID="com.drametia.mole.expand";
	/**
	 * 获取扩展功能信息
	 * @return
	 */
	public static IExpandExtend getExpandInf() {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(ID);
		if (CollectionUtil.isEmpty(configurationElements)) { return null; }
		try {
			// Only the first element is used, and createExecutableExtension builds a new instance
			// on every call.
			Object processCls = configurationElements[0].createExecutableExtension("class");
			if(!(processCls instanceof IExpandExtend)) {
				return null;
			}
			return (IExpandExtend)processCls;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}
}
