/*
 * Renders grid cells for rows of a POI sheet, where the column's field name holds the cell's
 * column index as a decimal string. Font, foreground and background come from that cell's
 * POICellStyle through ResourceManager. The cell value is the cell text rounded to two decimals
 * when it parses as a number. A field name that is not an index, a failed cell lookup, or a cell
 * without a style falls back to the DefaultColumnLabelProvider behaviour.
 */
package com.drametia.atom.shell.jjzb.provider;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.poi.POICell;
import com.drametia.basic.ui.poi.POICellStyle;
import com.drametia.basic.ui.poi.POIRow;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.NumberUtil;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

public class POIRowColumnLabelProvider extends DefaultColumnLabelProvider{
	public POIRowColumnLabelProvider(String fieldName,Map<Class<?>,AbstractDataViewer> dataViewers) {
		super(fieldName,dataViewers);
	}
	
	@Override
	public Font getFont(Object element) {
		POIRow curRow = (POIRow)element;
		try{
			int index = Integer.valueOf(getFieldName());
			POICell cell = curRow.getCell(index);
			POICellStyle cellStyle = cell.getCellStyle();
			
			if(cellStyle!=null) {
				FontData fontData = cellStyle.getFontData();
				Font font = ResourceManager.getFont(fontData);
				// Once a style exists, whatever ResourceManager returns is used, null included;
				// the parent font is reached only when the style is null or an exception is
				// thrown.
				return (font != null) ? font:null;
			}
		}
		catch(Exception e) {
		}
		return super.getFont(element);
	}
	
	@Override
	public Color getForeground(Object element) {
		POIRow curRow = (POIRow)element;
		try{
			int index = Integer.valueOf(getFieldName());
			POICell cell = curRow.getCell(index);
			POICellStyle cellStyle = cell.getCellStyle();
			
			if(cellStyle!=null) {
				RGB foregrdRGB = cellStyle.getForegrdRGB();
				Color color = ResourceManager.getColor(foregrdRGB);
				// As with the font, a non-null style decides the colour, so a null colour here
				// does not fall back to the parent foreground.
				return (color != null) ? color:null;
			}
		}
		catch(Exception e) {
		}
		return super.getForeground(element);
	}
	
	@Override
	public Color getBackground(Object element) {
		POIRow curRow = (POIRow)element;
		try{
			int index = Integer.valueOf(getFieldName());
			POICell cell = curRow.getCell(index);
			POICellStyle cellStyle = cell.getCellStyle();
			
			if(cellStyle!=null) {
				RGB foregrdRGB = cellStyle.getBackgrdRGB();
				Color color = ResourceManager.getColor(foregrdRGB);
				return (color != null) ? color:null;
			}
		}
		catch(Exception e) {
		}
		return super.getBackground(element);
	}
	
	@Override
	public Object getCellValue(Object element) {
		if(!(element instanceof POIRow)) {
			return super.getCellValue(element);
		}

		String name = getFieldName();
		// Only names such as "3" or "-1" are treated as column indexes; any other name goes to the
		// parent provider.
		if(name != null && name.matches("-?\\d+")) {
			int index = Integer.valueOf(name);
			POIRow row = (POIRow)element;
			String text = row.getCell(index).getText();
			// Text that is not a number, such as a heading, goes to the parent; numeric text such
			// as "12.345" is parsed and passed to FuncMath.roundFloatTo with 2 places.
			if(!NumberUtil.isDouble(text)) {
				return super.getCellValue(element);
			}
			Double valueOf = Double.valueOf(text);
			return FuncMath.roundFloatTo(valueOf, 2);
		}
		else {
			return super.getCellValue(element);
		}
	}
}
