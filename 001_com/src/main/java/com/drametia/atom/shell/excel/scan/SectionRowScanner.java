/*
 * Treats a row as a section row when its code is wrapped in square brackets. Unless built for the
 * caption type, it also accepts a code that contains a dot or is a short positive number.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import org.apache.poi.ss.usermodel.Row;

/**
 * 通过[]或xx.xx来判断是否为大小节行
 */
public class SectionRowScanner implements IRowScanner{

	private static final String MATCH_CODE = "^\\[.*\\]$";

	private boolean isCaptionType;

	public SectionRowScanner(boolean isCaptionType){this.isCaptionType = isCaptionType;}

    public boolean canDealRow(Row row, SheetContext context) {
		String code = HSSFUtil.getCellValueAsString(row, context.getCodeIndex());
		boolean isMatch = isCaptionType ? code.matches(MATCH_CODE) : code.matches(MATCH_CODE) || matchCaptionTag(code);
		if(!StringUtil.isStringEmptyOrNull(code) && isMatch) return true;
		return false;
    }

	/**
	 * 校验是否为大小节的第二才用规则
	 */
	private boolean matchCaptionTag(String code) {
		// For example "1.2" passes by its dot, while "1000" is too long and "0" or "-1" are not
		// above zero.
		if (code.contains(".") || (NumberUtil.isDouble(code) && Double.valueOf(code) > 0.0000001 && code.length()<4))
			return true;
		return false;
	}

}
