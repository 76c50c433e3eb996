/*
 * Loads activator extensions once, in its static initializer, by scanning a fixed package for
 * classes that implement ICommActivatorExtend and instantiating each with its no-argument
 * constructor. doExtendStart and doExtendStop then call every instance in scan order.
 */
package com.drametia.atom.comm.extend;

import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class CommActivatorManager {
	private static final List<ICommActivatorExtend> actExtends = new ArrayList<>();
	static {
		List<Class<?>> exts = ClassUtil.getClasses(CommActivatorManager.class.getClassLoader(), "com.drametia.comm.fragement.extend", false);
		if(!CollectionUtil.isEmpty(exts)) {
			for(Class<?> cls : exts) {
				if(ICommActivatorExtend.class.isAssignableFrom(cls )) {
					try {
						// An abstract class, or one without an accessible no-argument constructor,
						// is printed and skipped; the remaining extensions still load.
						ICommActivatorExtend extInstance = (ICommActivatorExtend) cls.newInstance();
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
		for(ICommActivatorExtend ext : actExtends) {
			// An exception from one extension ends the loop and propagates to the caller.
			ext.extendStart();
		}
	}
	public static void doExtendStop() {
		if(CollectionUtil.isEmpty(actExtends)) {
			return;
		}
		for(ICommActivatorExtend ext : actExtends) {
			ext.extendStop();
		}
	}
}
