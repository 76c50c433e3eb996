/*
 * Treats a row as a quota row when its code, after configured filter texts and one trailing L are
 * cut off, is either eight digits or two digit groups joined by a hyphen.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;

import org.apache.poi.ss.usermodel.Row;

/**
 * 通过编码来判断是否为定额一行数据
 */
public class QuotaCodeRowScanner implements IRowScanner {

	private static final String QUOTA_05_STYLE = "\\d{8}";

	private static final String QUOTA_02_STYLE = "\\d+-\\d+";

	private String[] filterStrs;

	public QuotaCodeRowScanner(SpecialExcelImportConfig config) {
		this.filterStrs = HSSFUtil.initFilterStrs(config);
	}

	@Override
	public boolean canDealRow(Row row, SheetContext context) {

		String code = filter(HSSFUtil.getValue(row, context.getCodeIndex()));

		// The check ignores case, so "01010001L" becomes "01010001" and "1-2l" becomes "1-2", and
		// both match.
		if (code.toUpperCase().endsWith("L")) code = code.substring(0, code.length() - 1);

		if (code.matches(QUOTA_05_STYLE) || code.matches(QUOTA_02_STYLE)) {
			return true;
		}
		return false;
	}

	/**
	 * 过滤定额编号中的所有特殊文本
	 */
	private String filter(String code) {
		String str = code;
		for (String filter : filterStrs) {
			// Each filter, in list order, cuts the code at its last occurrence, dropping the
			// filter and all text after it.
			int lastIndex = str.lastIndexOf(filter);
			if (lastIndex > -1) str = str.substring(0, lastIndex);
		}
		return str.trim();
	}

}
