/*
 * Names a policy file and the policy files that cannot be applied together with it. getConflicts
 * returns the held list directly.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.List;

/**
 * 政策互斥：一个政策文件名及与之互斥的政策文件名
 */
public class ConflictPolicy {

	/**
	 * 政策文件名
	 */
	private String policyName;

	/**
	 * 互斥的政策文件名
	 */
	private List<String> conflicts;

	public String getPolicyName() {
		return policyName;
	}

	public List<String> getConflicts() {
		return conflicts;
	}
}
