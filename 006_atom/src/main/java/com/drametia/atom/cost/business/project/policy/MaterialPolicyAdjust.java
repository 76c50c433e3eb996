/*
 * A read-only price adjustment for one material code from a policy file, carrying both the base
 * price and the adjusted price.
 */
package com.drametia.atom.cost.business.project.policy;

/**
 * 政策文件中的材料调价：材料编码、基价和调整后价格
 */
public class MaterialPolicyAdjust {

	/**
	 * 材料编码
	 */
	private String code;

	/**
	 * 基价
	 */
	private double basePrice;

	/**
	 * 调整后价格
	 */
	private double adjustPrice;

	public String getCode() {
		return code;
	}

	public double getBasePrice() {
		return basePrice;
	}

	public double getAdjustPrice() {
		return adjustPrice;
	}
}
