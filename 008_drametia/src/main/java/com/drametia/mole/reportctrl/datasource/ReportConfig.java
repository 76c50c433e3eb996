/*
 * Holds report settings: a static single-mode flag shared by all instances, and per-instance named
 * parameters.
 */
package com.drametia.mole.reportctrl.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报表配置项：报表填充数据时传给数据源的报表设置。
 */
public class ReportConfig {

	/** 当前报表是否以单表方式打印 */
	private static boolean currentRptSingleMode;

	/** 报表参数 */
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	/**
	 * 设置当前报表是否以单表方式打印
	 */
	public static void setCurrentRptSingleMode(boolean singleMode) {
		currentRptSingleMode = singleMode;
	}

	/**
	 * 添加报表参数，同名参数覆盖
	 */
	public void addParam(String name, Object value) {
		// LinkedHashMap keeps first insertion order, so overwriting a name keeps its original
		// position.
		params.put(name, value);
	}
}
