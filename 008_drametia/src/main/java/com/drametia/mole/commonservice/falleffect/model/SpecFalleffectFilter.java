/*
 * Restricts fall-effect sort names to listed quota numbers: addSortQuotas fills one set per sort
 * name, and isSortAvailable treats an unregistered name as open to every quota. Both methods trim
 * quota numbers, so a quota registered as " 1-2 " matches a lookup for "1-2".
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一个专业的降效分组过滤：分组只对列出的定额可用
 */
public class SpecFalleffectFilter {

	/** 分组名称 -> 可用的定额编号 */
	private final Map<String, Set<String>> sortQuotas = new HashMap<String, Set<String>>();

	/**
	 * 登记分组可用的定额编号
	 */
	public void addSortQuotas(String sortName, Iterable<String> quotaNos) {
		// Repeated calls for one sort name merge into the same set. An empty quotaNos still
		// creates an empty set, which makes that sort unavailable to every quota.
		Set<String> quotas = sortQuotas.get(sortName);
		if (quotas == null) {
			quotas = new HashSet<String>();
			sortQuotas.put(sortName, quotas);
		}
		for (String quotaNo : quotaNos) {
			if (quotaNo != null) {
				quotas.add(quotaNo.trim());
			}
		}
	}

	/**
	 * 分组对定额是否可用：没有登记的分组对所有定额可用
	 */
	public boolean isSortAvailable(String sortName, String quotaNo) {
		Set<String> quotas = sortQuotas.get(sortName);
		if (quotas == null) {
			return true;
		}
		// Once a sort is registered, a null quotaNo is never available.
		return quotaNo != null && quotas.contains(quotaNo.trim());
	}
}
