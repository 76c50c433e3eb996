/*
 * Describes a group that applies to a set of quota numbers within a spec and carries its
 * conditions. It answers whether it covers a given quota and whether it shares a condition name
 * with another group.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 降效分组，如某专业的“第1章”：适用于一组定额，含一组降效条件
 */
public class JXConGroupSort {

	/** 定额专业，如 S2010 */
	private String spec;

	/** 分组名称 */
	private String name;

	/** 适用的定额编号；为空表示适用于专业下的所有定额 */
	private List<String> quotaNos = new ArrayList<String>();

	private JXConGroup conGroup;

	public String getSpec() {
		return spec;
	}

	public String getName() {
		return name;
	}

	public List<String> getQuotaNos() {
		return quotaNos;
	}

	public JXConGroup getConGroup() {
		return conGroup;
	}

	/**
	 * 分组是否适用于定额
	 */
	public boolean isSupportQuota(String quotaNo) {
		// A null or empty list covers every quota; otherwise the given number is trimmed before
		// lookup, while the stored numbers are compared as they are.
		if (quotaNos == null || quotaNos.isEmpty()) {
			return true;
		}
		return quotaNo != null && quotaNos.contains(quotaNo.trim());
	}

	/**
	 * 与另一分组是否冲突：两个不同的分组含同名的降效条件时冲突，同一分组与自身不冲突
	 */
	public boolean conflictWithExceptSelf(JXConGroupSort other) {
		if (other == null || other == this) {
			return false;
		}
		// Two distinct objects with the same name and spec (nulls equal) count as one group and
		// never conflict.
		if (sameStr(name, other.name) && sameStr(spec, other.spec)) {
			return false;
		}
		Set<String> conNames = getConditionNames();
		// Example: this group holds conditions A and B, and a group with another name holds B, so
		// they conflict; names compare exactly and null names are ignored.
		for (String conName : other.getConditionNames()) {
			if (conNames.contains(conName)) {
				return true;
			}
		}
		return false;
	}

	private Set<String> getConditionNames() {
		Set<String> names = new HashSet<String>();
		if (conGroup == null || conGroup.getConditions() == null) {
			return names;
		}
		for (JXCondition condition : conGroup.getConditions()) {
			if (condition.getConName() != null) {
				names.add(condition.getConName());
			}
		}
		return names;
	}

	private static boolean sameStr(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}
}
