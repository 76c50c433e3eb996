/*
 * Treats a row as a listing row when its code cell holds at least one digit.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.support.tools.StringUtil;

import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;

/**
 * 通过编码来判断是否为清单一行数据
 */
public class ListingCodeRowScanner implements IRowScanner{

    private static Pattern WITH_NUMBER = Pattern.compile("\\d+");

    public boolean canDealRow(Row row, SheetContext context) {
        String code = HSSFUtil.getValue(row, context.getCodeIndex());
        // find() matches anywhere, so a code such as "A01" passes, while an empty or digit-free
        // code fails.
        if(!StringUtil.isStringEmptyOrNull(code) && WITH_NUMBER.matcher(code).find())
            return true;
        return false;
    }

}
