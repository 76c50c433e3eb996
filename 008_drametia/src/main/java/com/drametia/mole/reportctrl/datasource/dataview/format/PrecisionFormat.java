/*
 * Lists the precision patterns offered for report numbers.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

/**
 * 报表数值精度格式：#.# 格式表示精度不补零，0.0 格式表示精度补零。
 */
public class PrecisionFormat {

	/** 可选的精度格式表达式 */
	private static final String[] FORMAT_EXPR_NAMES = { "#", "#.#", "#.##", "#.###", "0.0", "0.00", "0.000",
			"0.0000" };

	/**
	 * @return 可选的精度格式表达式（副本）
	 */
	public static String[] getFormatExprNames() {
		// Returns a copy so callers cannot change the shared list.
		return FORMAT_EXPR_NAMES.clone();
	}
}
