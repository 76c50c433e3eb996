/*
 * Contract for row handlers: dealRow per row, dealAllDataGot for sheet-wide work.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.shell.excel.SheetContext;

import org.apache.poi.ss.usermodel.Row;

public interface IRowDealer {
    void dealAllDataGot(SheetContext context);

    void dealRow(Row row, SheetContext context);
}
