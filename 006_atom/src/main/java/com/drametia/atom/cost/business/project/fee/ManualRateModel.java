/*
 * An area's name, direct value text and rate options. There are getters only, and the options list
 * is returned as held.
 */
package com.drametia.atom.cost.business.project.fee;

import java.util.List;

/**
 * 手动费率配置中的一个地区(Area)：有值时取其值，否则取其下的费率选项
 */
public class ManualRateModel {

	private String name;
	private String val;
	private List<ManualRateOption> options;

	public String getName() {
		return name;
	}

	public String getVal() {
		return val;
	}

	public List<ManualRateOption> getOptions() {
		return options;
	}
}
