/*
 * Holds the conditions of one group and finds a condition by its exact name.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个分组下的降效条件集合
 */
public class JXConGroup {

	private List<JXCondition> conditions = new ArrayList<JXCondition>();

	public List<JXCondition> getConditions() {
		return conditions;
	}

	/**
	 * 按条件名称查找
	 * 
	 * @return 没有时为 null
	 */
	public JXCondition getCondition(String conName) {
		if (conditions == null || conName == null) {
			return null;
		}
		for (JXCondition condition : conditions) {
			// The first condition with the name wins; a condition with a null name never matches.
			if (conName.equals(condition.getConName())) {
				return condition;
			}
		}
		return null;
	}
}
