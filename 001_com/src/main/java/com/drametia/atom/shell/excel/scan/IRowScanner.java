/*
 * Declares the single test each row scanner applies to a sheet row, given the sheet context.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.SheetContext;

import org.apache.poi.ss.usermodel.Row;

/**
 * 一些喜好的扫描类都要实现该接口
 */
public interface IRowScanner {

    boolean canDealRow(Row row, SheetContext criteria);

}
