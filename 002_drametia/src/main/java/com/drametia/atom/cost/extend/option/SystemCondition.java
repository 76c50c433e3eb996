package com.drametia.atom.cost.extend.option;

import com.drametia.atom.core.costlib.condition.CondSetList;

import java.util.HashMap;

/**
 * 系统条件类
 */
public class SystemCondition {
	/** 全局的系统条件 */
	private static HashMap<String,CondSetList> gSystemCondition = new HashMap<String,CondSetList>();
	
	/**
	 * 获取系统条件
	 * @param name	规则条件名称
	 * @return		获取的规则条件
	 */
	public static CondSetList getConditionSetList(String name){
		// Returns null when no condition list has been registered under this name.
		return gSystemCondition.get(name);
	}
	/**
	 * 添加系统条件
	 * @param name	条件名称
	 * @param obj	规则条件对象
	 */
	public static void addConditionSetList(String name, CondSetList obj){
		// The first registration for a name wins: later adds under the same name are silently
		// ignored, not replaced.
		if(gSystemCondition.get(name)==null) gSystemCondition.put(name, obj);
	}
}
