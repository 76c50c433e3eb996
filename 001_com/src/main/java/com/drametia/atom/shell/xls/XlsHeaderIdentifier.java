/*
 * Matches the header cells found in a sheet to the expected XlsHeader entries and records the
 * column index of each match on its header. Cell text has ASCII spaces, full-width spaces and
 * newlines removed before matching. Each cell is assigned to at most one header.
 */
package com.drametia.atom.shell.xls;

import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.HeaderAnalyzer;
import com.drametia.atom.shell.xls.model.XlsHeader;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Sheet;

public class XlsHeaderIdentifier {
	/**
	 * Passed to HeaderAnalyzer only by the Sheet overload; the HSSFSheet overload uses the
	 * analyzer's no-argument constructor.
	 */
	private boolean needShowColspanCell = false;
	public XlsHeaderIdentifier(){
		
	}
	public XlsHeaderIdentifier(boolean needShowColspanCell){
		this.needShowColspanCell = needShowColspanCell;
	}
	
	public void identityHeader(List<XlsHeader> headers, HSSFSheet sheet){
		HeaderAnalyzer analyzer = new HeaderAnalyzer();
		List<CellDescriptor> descriptors = analyzer.findHeaderCellDescriptor(sheet);
		
		for(CellDescriptor descriptor : descriptors){
			String headerName = descriptor.getHeaderName();
			if(headerName == null){continue;}
			
			// For example, "Item  Name\n" becomes "ItemName" before matching.
			String name = headerName.replaceAll(" ", "").replaceAll("　", "").replaceAll("\n", "");
			locateAndMark(headers, name, descriptor.getColumnIndex());
		}
	}

	private void locateAndMark(List<XlsHeader> headers, String name, int columnIndex) {
		for(XlsHeader header : headers){
			// Only headers that have no column yet are candidates, and the first match wins. Two
			// cells with the same name therefore fill two matching headers in list order.
			if(header.hasRelatedColumn() == false && header.matches(name) ){
				header.setColumnIndex(columnIndex);
				break;
			}
		}
	}
	public void identityHeader(List<XlsHeader> headers, Sheet sheet) {
		HeaderAnalyzer analyzer = new HeaderAnalyzer(needShowColspanCell);
		List<CellDescriptor> descriptors = analyzer.findHeaderCellDescriptor(sheet);
		for(CellDescriptor descriptor : descriptors){
			String headerName = descriptor.getHeaderName();
			if(headerName == null){continue;}
			
			String name = headerName.replaceAll(" ", "").replaceAll("　", "").replaceAll("\n", "");
			locateAndMark(headers, name, descriptor.getColumnIndex());
		}
	}
}
