/*
 * Starts a new group listing for rows whose number cell is made only of the Chinese numerals 一 to
 * 十, such as 三 or 十二. The group is named from the name cell, or 新建分部工程 when that cell is empty.
 */
package com.drametia.atom.shell.excel.implisting;

import com.drametia.atom.shell.excel.HSSFUtil;

import org.apache.poi.ss.usermodel.Row;

public class SpecListingHandler implements IRowHandler {

	@Override
	public boolean canHandle(Row row, PageContext pageContext) {
		String number = HSSFUtil.getCellValueAsString( row, pageContext.getNumberIndex() );
		return number.matches( "[一二三四五六七八九十]+" );
	}

	@Override
	public void handle(Row row, PageContext pageContext) {
		String name = HSSFUtil.getCellValueAsString( row, pageContext.getNameIndex() );
		if( "".equals(name) ){
			name = "新建分部工程";
		}
		pageContext.addGrpListing(name);
	}

}
