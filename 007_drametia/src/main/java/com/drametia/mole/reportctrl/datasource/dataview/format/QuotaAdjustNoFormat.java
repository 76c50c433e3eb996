/*
 * Builds the displayed adjustment number by putting the PrintCons.Adjust flag in front of the
 * trimmed value, and returns an empty string when there is no value.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.atom.Print.PrintCons;

/**
 * 定额换算编号格式：换算编号前加报表设置的定额换算标志（如“换”、“T”），无换算编号时为空串。
 */
public class QuotaAdjustNoFormat {

	/**
	 * @param data 数据行（定额）
	 * @param fieldName 字段名
	 * @param value 换算编号
	 * @return 报表显示的换算编号
	 */
	public String format(Object data, String fieldName, Object value) {
		if (value == null) {
			return "";
		}
		// The value is trimmed before use; for example " 12 " gives the flag followed by "12".
		String adjustNo = String.valueOf(value).trim();
		if (adjustNo.isEmpty()) {
			return "";
		}
		// A null flag is treated as empty so the text "null" never appears in the report.
		String flag = PrintCons.Adjust == null ? "" : PrintCons.Adjust;
		return flag + adjustNo;
	}
}
