/*
 * One rate option: name, value and execution date as text, plus a default-standard flag. All
 * fields are read-only here.
 */
package com.drametia.atom.cost.business.project.fee;

/**
 * 手动费率配置中的费率选项(RateOption)：名称、值、执行日期、是否默认标准
 */
public class ManualRateOption {

	private String name;
	private String val;
	private String exec;
	private boolean dVal;

	public String getName() {
		return name;
	}

	public String getVal() {
		return val;
	}

	public String getExec() {
		return exec;
	}

	/**
	 * 是否为默认标准(其他)
	 */
	public boolean getdVal() {
		return dVal;
	}
}
