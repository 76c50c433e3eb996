/*
 * A region name paired with a numeric manual rate, both settable; the rate reads 0.0 while unset.
 */
package com.drametia.atom.cost.business.project.fee;

/**
 * 手动费率(价格调节基金)信息：地区名称和费率
 */
public class ManualRateInfo {

	private String name;
	private double rate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}
}
