/*
 * Treats a row as a listing row when its number cell consists only of digits.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;

import org.apache.poi.ss.usermodel.Row;

/**
 * 通过序号来判断是否为列表算项一行数据
 */
public class ListingNumRowScanner implements IRowScanner{

    private static final String NUMBER_PATTERN = "^\\d+$";

    public boolean canDealRow(Row row, SheetContext context) {
        String number = HSSFUtil.getValue(row, context.getNumberIndex());
        // For example "12" passes, while "12.1", "(1)" or an empty value fail.
        return number.matches(NUMBER_PATTERN);
    }

}
