/*
 * Holds only the price-type text chosen by the policy, and it is read-only.
 */
package com.drametia.atom.cost.business.project.policy;

/**
 * 政策文件指定材料用哪种价(除税价或含税价)
 */
public class UseMatePriceAdjust {

	private String type;

	public String getType() {
		return type;
	}
}
