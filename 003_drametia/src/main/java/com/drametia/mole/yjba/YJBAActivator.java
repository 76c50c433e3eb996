/*
 * Eclipse UI plug-in activator that, on start, keeps itself as the shared instance and registers a
 * dynamically proxied IYJBAService with ServiceFactory; getDefault returns that instance, null
 * before start or after stop.
 */
package com.drametia.mole.yjba;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IYJBAService;
import com.drametia.atom.shell.yjba.proxy.YJBAServiceProxy;
import com.drametia.atom.shell.yjba.service.YJBAServiceImpl;

import java.lang.reflect.Proxy;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class YJBAActivator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.drametia.mole.yjba"; //$NON-NLS-1$

	// The shared instance
	private static YJBAActivator plugin;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// The proxy uses only interfaces YJBAServiceImpl declares directly, so the cast below
		// fails unless one of them is or extends IYJBAService.
		IYJBAService service = new YJBAServiceImpl();
		// Register the service wrapped in a dynamic proxy so calls pass through YJBAServiceProxy
		IYJBAService proxyService = (IYJBAService)Proxy.newProxyInstance(service.getClass().getClassLoader(), 
				service.getClass().getInterfaces(), new YJBAServiceProxy(service));
		ServiceFactory.registerService(IYJBAService.class, proxyService);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static YJBAActivator getDefault() {
		return plugin;
	}

}
