/*
 * Prepares a ConvertConfig for export by filling in the total cost and the project name.
 */
package com.drametia.mole.bid.dialog;

import com.drametia.mole.trans.util.ConvertConfig;

/**
 * 导出前补全转换选项
 */
public class BidConvertConfigHelper {

	private BidConvertConfigHelper() {
	}

	/**
	 * 设置导出文件中的总造价与工程名称；已设置的工程名称不变
	 */
	public static void fillConvertConfig(ConvertConfig config, String total, String projectName) {
		if (config == null) {
			return;
		}
		// The total is trimmed, and a null or blank total is stored as "0". Because of this,
		// exportYJBA writes ZZJ from this value and does not format the project total itself.
		config.setZzj(total == null || total.trim().isEmpty() ? "0" : total.trim());
		if (config.getGcmc() == null || config.getGcmc().isEmpty()) {
			config.setGcmc(projectName);
		}
	}
}
