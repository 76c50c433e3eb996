/*
 * Formats Date and Calendar values read by EasyDataViewer as yyyy-MM-dd text. getFieldEditValue
 * delegates to this method, so editing also starts from that text, and convert parses it back into
 * a Date when the value is written.
 */
package com.drametia.basic.ui.grid.dataviewer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期格式化数据显示器：日期类型的属性显示、编辑为 yyyy-MM-dd 的文字（写回时再解析为日期），
 * 其它属性同 {@link EasyDataViewer}。
 */
public class FormatDateDataViewer extends EasyDataViewer {

	private static final String DATE_PATTERN = "yyyy-MM-dd";

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		Object value = super.getFieldValue(obj, fieldName);
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_PATTERN).format((Date) value);
		}
		if (value instanceof Calendar) {
			return new SimpleDateFormat(DATE_PATTERN).format(((Calendar) value).getTime());
		}
		return value;
	}
}
