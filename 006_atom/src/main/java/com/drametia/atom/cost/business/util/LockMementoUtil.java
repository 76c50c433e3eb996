/*
 * Saves a project's lock flags, lets callers unlock them all, and then puts the saved values back.
 * Each map key is the name of a one-boolean setter declared on Project, and its value is the flag
 * to restore. openLockStatus calls every such setter with false, and restoreStatus calls it with
 * the stored value, both through reflection. The snapshot is taken by the constructor, so it must
 * be built before openLockStatus, or the saved values would already be false.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 锁相关备忘录工具类
 * 
 * 该类中，map保存锁的名称（key）和真实的状态（value）
 */
public class LockMementoUtil {

	/**
	 * key为方法名、value为锁所代表的boolean值
	 */
	private Map<String, Boolean> map;
	private Project project;

	/**
	 * Uses the caller's map as given; keys that do not name a boolean setter of Project are
	 * skipped.
	 */
	public LockMementoUtil(Map<String, Boolean> map, CostItem costItem) {
		this.map = map;
		initProject(costItem);
	}

	/**
	 * initProject must run first, because initMap leaves the map null when no Project was found;
	 * costItem must not be null.
	 */
	public LockMementoUtil(CostItem costItem) {
		initProject(costItem);
		initMap();
	}

	/**
	 * 这里将工程文件中所有的锁对应的名称和真实值保存下来
	 * @see LockMementoUtil#initProject(CostItem)
	 */
	private void initMap() {
		if (project == null)
			return;
		// Keys are setter names and values are the current getter results, so restoreStatus can
		// pass each value straight to its setter.
		map = new HashMap<String, Boolean>();
		map.put("setListingCodeLock", project.isListingCodeLock());
		map.put("setListingNameLock", project.isListingNameLock());
		map.put("setListingFeatureLock", project.isListingFeatureLock());
		map.put("setListingUnitLock", project.isListingUnitLock());
		map.put("setListingQtyLock", project.isListingQtyLock());
		map.put("setListingInputQtyLock", project.isListingInputQtyLock());
		map.put("setQuotaCodeLock", project.isQuotaCodeLock());
		map.put("setQuotaNameLock", project.isQuotaNameLock());
		map.put("setQuotaUnitLock", project.isQuotaUnitLock());
		map.put("setQuotaQtyLock", project.isQuotaQtyLock());
		map.put("setQuotaInputQtyLock", project.isQuotaInputQtyLock());
	}

	/**
	 * 获取根结点（工程）
	 * @param costItem
	 */
	private void initProject(CostItem costItem) {
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			project = (Project) root;
		}
	}
	
	/**
	 * 打开所有锁定项的锁定状态
	 * @see LockMementoUtil#restoreStatus()
	 */
	public void openLockStatus(){
		if(map==null || map.isEmpty() || project==null)
			return;
		Iterator<Entry<String, Boolean>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Boolean> entry = it.next();
			String methodName = entry.getKey();
			Method method = getMethod(Project.class,methodName);
			if(method == null)
				continue;
			// A failing setter only prints its stack trace, and the loop goes on with the
			// remaining locks.
			try {
				method.invoke(project, false);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 将工程文件中所有锁项还原为真实值
	 * @see LockMementoUtil#openLockStatus()
	 */
	public void restoreStatus() {
		if (map == null || map.isEmpty() || project==null)
			return;
		Iterator<Entry<String, Boolean>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Boolean> entry = it.next();
			String methodName = entry.getKey();
			Method method = getMethod(Project.class,methodName);
			if(method == null)
				continue;
			try {
				method.invoke(project, entry.getValue());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * getDeclaredMethod finds only methods declared on the class itself, not inherited ones, and
	 * here only those taking exactly one boolean. setAccessible lets non-public setters be called.
	 * Any lookup failure prints the trace and returns null, so the caller skips that key.
	 */
	private Method getMethod(Class<?> classType, String name){
		Method method = null;
		try {
			method = classType.getDeclaredMethod(name,
					boolean.class);
			method.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return method;
	}

}
