/*
 * Collects an instance of each class implementing the activator extension interface among those
 * ClassUtil finds in the extend package, once when this class loads. It then passes start and stop
 * calls to those instances in the order they were found.
 */
package com.drametia.atom.shell.frame.extend.intf;

import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ShellActivatorManager {
	
	private static final List<IShellActivatorExtend> actExtends = new ArrayList<>();
	
	static {
		List<Class<?>> exts = ClassUtil.getClasses(ShellActivatorManager.class.getClassLoader(), "com.drametia.atom.shell.frame.extend", false);
		if(!CollectionUtil.isEmpty(exts)) {
			for (Class<?> cls : exts) {
				if( IShellActivatorExtend.class.isAssignableFrom(cls)) {
					IShellActivatorExtend extInstance;
					try {
						// Needs an accessible no-argument constructor. If the class is an
						// interface or abstract, InstantiationException is printed and that class
						// is skipped, so loading continues.
						extInstance = (IShellActivatorExtend)cls.newInstance();
						actExtends.add(extInstance);
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	public static void doExtendStart() {
		if(CollectionUtil.isEmpty(actExtends)) {
			return;
		}
		for (IShellActivatorExtend ext : actExtends) {
			ext.extendStart();
		}
	}
	
	public static void doExtendStop() {
		if(CollectionUtil.isEmpty(actExtends)) {
			return;
		}
		for (IShellActivatorExtend ext : actExtends) {
			ext.extendStop();
		}
	}

}
