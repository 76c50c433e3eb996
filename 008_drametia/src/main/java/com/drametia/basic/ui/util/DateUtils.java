/*
 * Supplies fixed option lists for year, month and quarter combos, each with "全部" at index 0, so
 * the index of a month or quarter equals its number.
 */
package com.drametia.basic.ui.util;

import java.util.Calendar;

/**
 * 日期下拉框的选项。每组选项的第一项“全部”表示不限。
 */
public class DateUtils {

	/** 不限 */
	private static final String ALL = "全部";

	/** 年份下拉框列出的年数 */
	private static final int YEAR_COUNT = 20;

	/** 月份：全部、一月…十二月 */
	public static final String[] MONTH_12_STRING_QI_YUE = { ALL, "一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月",
			"九月", "十月", "十一月", "十二月" };

	/** 季度：全部、第一季度…第四季度 */
	public static final String[] QUARTER_STRING = { ALL, "第一季度", "第二季度", "第三季度", "第四季度" };

	private DateUtils() {
	}

	/**
	 * @return 年份选项：全部、今年、去年…（共 20 年，由近及远）
	 */
	public static String[] getComboYears() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String[] years = new String[YEAR_COUNT + 1];
		years[0] = ALL;
		for (int i = 0; i < YEAR_COUNT; i++) {
			// Index 1 is the current year, and index 20 is nineteen years before it.
			years[i + 1] = String.valueOf(year - i);
		}
		return years;
	}
}
