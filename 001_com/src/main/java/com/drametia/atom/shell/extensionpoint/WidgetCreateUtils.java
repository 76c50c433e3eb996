/*
 * Finds contributions to the widget-creator extension point in the Eclipse extension registry and
 * runs IWidgetCreator callbacks. Creation is either eager, into a given parent with extra
 * parameters, or lazy, with no arguments. Both paths wrap the call in an ISafeRunnable and catch
 * any Exception, printing its stack trace, so a failing creator does not stop the caller.
 */
package com.drametia.atom.shell.extensionpoint;

import com.drametia.atom.shell.extensionpoint.intf.IWidgetCreator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;

public class WidgetCreateUtils {
	
	// 控件创建扩展点ID
	private static final String WIDGET_EXTENSION_POINT_ID = "com.drametia.mole.widget.creator";

	
	/**
	 * 取得注册的扩展类集合
	 * 
	 * @return 
	 */
	public static IConfigurationElement[] getWidgetCreatorExtensions() {
		// Reads the platform-wide registry on each call, so contributions are looked up again
		// every time rather than cached here.
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(WIDGET_EXTENSION_POINT_ID);
		return configurationElements;
	}
	
	/**
	 * 创建
	 * 
	 * @param widgetCreator 
	 * @param parent 
	 * @param params 
	 */
	public static void createWidget(final IWidgetCreator widgetCreator, final Composite parent, final Object... params) {
		// The runnable is invoked directly through run below, so an Exception thrown by the
		// creator reaches the surrounding catch, which prints it.
		ISafeRunnable safeRunnable = new ISafeRunnable() {
			
			@Override
			public void run() throws Exception {
				// The parent and varargs are passed through unchanged; the creator decides how to
				// use them.
				widgetCreator.createWidget(parent, params);
			}
			
			@Override
			public void handleException(Throwable t) {
				t.printStackTrace();
			}
		};
		
		try {
			safeRunnable.run();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 创建
	 * 
	 * @param widgetCreator
	 */
	public static void createWidgetLazy(final IWidgetCreator widgetCreator) {
		// Same wrapping as createWidget, but for the creator's lazy path, which receives no parent
		// or parameters.
		ISafeRunnable safeRunnable = new ISafeRunnable() {
			
			@Override
			public void run() throws Exception {
				widgetCreator.createWidgetLazy();
			}
			
			@Override
			public void handleException(Throwable t) {
				t.printStackTrace();
			}
		};
		
		try {
			safeRunnable.run();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
