/*
 * Finds every contribution to the external-service extension point and creates the object named by
 * each one's class attribute. It then calls registerService on those objects that implement
 * IExternalService.
 */
package com.drametia.atom.comm.util;

import com.drametia.atom.service.inf.IExternalService;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ServiceUtils {
	private static final String SERVICE_ATTIONS_EXTENSION_POINT_ID = "com.hyamke.atom.externalService";

	public static void registerServices() {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IConfigurationElement[] configurationElements = extensionRegistry
				.getConfigurationElementsFor(SERVICE_ATTIONS_EXTENSION_POINT_ID);
		if (CollectionUtil.isEmpty(configurationElements)) {
			return;
		}
		for (IConfigurationElement configurationElement : configurationElements) {
			try {
				Object actionClass = configurationElement.createExecutableExtension("class");
				// Objects of other types are skipped silently. A contribution that fails to load
				// is printed, and the loop moves on to the next one.
				if (actionClass instanceof IExternalService) {
					((IExternalService) actionClass).registerService();
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}
}
