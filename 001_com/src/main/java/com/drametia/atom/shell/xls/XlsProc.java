/*
 * Reads cell values from XlsRow objects by header title instead of by column index. The
 * constructor builds a fixed title-to-column map from only those headers that already have a
 * column, so header identification must run before construction. The getters return "", 0.0 or
 * null for unknown titles, out-of-range indices and missing cells.
 */
package com.drametia.atom.shell.xls;

import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;

public class XlsProc {
	private Map<String, Integer> titleIndexMapping;
	public XlsProc(List<XlsHeader> headers){
		titleIndexMapping = initFrom(headers);
	}
	private Map<String, Integer> initFrom(List<XlsHeader> headers) {
		Map<String, Integer> map = CollectionUtil.createMap();
		for(XlsHeader header : headers){
			// Unmatched headers are left out, so hasColumn returns false for them.
			if(header.hasRelatedColumn()){
				map.put(header.getTitle(), header.getColumnIndex());
			}
		}
		return map;
	}
	public String getTrimString(XlsRow row, String title){
		String text = getString(row, title);
		return StringUtil.getStringWhetherNull(text).trim();
	}
	public String getString(XlsRow row, String title) {
		Integer index = titleIndexMapping.get(title);
		if(index == null){
			return "";
		}
		// Indices outside 0 to getCellNum()-1 return "" and never reach row.getCell.
		if(index >= 0 && index < row.getCellNum()){
			XlsCell cell = row.getCell(index);
			if(cell == null){
				return "";
			}else{
				return cell.getText();
			}
		}else{
			return "";
		}
	}
	public double getDouble(XlsRow row, String title) {
		Integer index = titleIndexMapping.get(title);
		if(index == null){
			return 0.0;
		}
		if(index >= 0 && index < row.getCellNum()){
			XlsCell cell = row.getCell(index);
			if(cell == null){
				return 0.0;
			}else{
				String value = StringUtil.getStringWhetherNull(cell.getText());
				// Non-numeric text such as "abc" or an empty cell gives 0.0, so a real zero and a
				// bad value look the same.
				if(!NumberUtil.isDouble(value)){
					return 0.0;
				}else return Double.valueOf(value);
			}
		}else{
			return 0.0;
		}
	}
	public boolean hasColumn(String title){
		return titleIndexMapping.containsKey(title);
	}
	public String getFilteredCode(String code) {
		if(StringUtil.isStringEmptyOrNull(code))return code;
		// Removes a trailing run of digits preceded by T or by the other listed character; for
		// example, "A12T3" becomes "A12". Null or empty codes are returned unchanged.
		return code.replaceAll("(\u6362|T)\\d+$", "");
	}
	public String getFilteredCode(XlsRow row, String title) {
		return getFilteredCode(getTrimString(row, title));
	}
	public XlsCell getXlsCell(XlsRow row, String title) {
		Integer index = titleIndexMapping.get(title);
		if(index == null){
			return null;
		}
		if(index >= 0 && index < row.getCellNum()){
			return row.getCell(index);
		}else{
			return null;
		}
	}
}
