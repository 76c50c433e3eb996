/*
 * Contract for row handlers: canHandle tests a row, and handle applies it to the shared
 * PageContext.
 */
package com.drametia.atom.shell.excel.implisting;

import org.apache.poi.ss.usermodel.Row;

public interface IRowHandler {
	boolean canHandle(Row row, PageContext pageContext);
	void handle(Row row, PageContext pageContext);
}
