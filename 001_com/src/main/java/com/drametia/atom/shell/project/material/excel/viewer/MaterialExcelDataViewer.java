/*
 * Does for Excel imports what the CSV viewer does: it mirrors checkbox edits between a
 * MaterialExcel parent and its MaterialExtend children, asking for a table refresh afterwards. It
 * also maps the child rows' grid columns to MaterialExtend getters, and formats the fxCoef
 * coefficient as a plus-or-minus string. Columns it does not name go to EasyDataViewer.
 */
package com.drametia.atom.shell.project.material.excel.viewer;

import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExtend;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class MaterialExcelDataViewer extends EasyDataViewer {

	
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName,Object element) {
		if(obj == null){
			return AbstractDataViewer.RefreshType.NONE;
		}
		
		if("checked".equals(fieldName)){
			boolean checked = false;
			if(element instanceof Boolean){
				checked = (boolean)element;
			}
			
			if(obj instanceof MaterialExcel){
				MaterialExcel excel = (MaterialExcel) obj;
				excel.setChecked(checked);
				this.setChildData(checked, excel);
				return AbstractDataViewer.RefreshType.TABLE;
			}
			else if(obj instanceof MaterialExtend){
				MaterialExtend mate = (MaterialExtend) obj;
				mate.setChecked(checked);
				this.setParentData(checked,mate);
				return AbstractDataViewer.RefreshType.TABLE;	
			}
		}
		return AbstractDataViewer.RefreshType.NONE;
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if(obj == null){
			return null;
		}
		
		if(obj instanceof MaterialExtend){
			MaterialExtend extend = (MaterialExtend) obj;
			
			if("code".equals(fieldName)){
				return extend.getCode();
			}
			else if("bTMarketPrice".equals(fieldName)){
				return extend.getBTMarketPrice();
			}
			else if("aTMarketPrice".equals(fieldName)){
				return extend.getATMarketPrice();
			}
			else if("qty".equals(fieldName)){
				return extend.getAllQty();
			}
			else if("spec".equals(fieldName)){
				return extend.getSpec();
			}
			else if("unit".equals(fieldName)){
				return extend.getUnit();
			}
			else if("name".equals(fieldName)){
				return extend.getName();
			}
			else if("marketPrice".equals(fieldName)){
				return extend.getMarketPrice();
			}
			else if("fxCoef".equals(fieldName)){
				// The sign is dropped and shown as a ± prefix. For example, -0.05 and 0.05 both
				// display as "±" followed by the formatted 0.05. An exact zero shows as "0" with
				// no prefix. Adding the char '±' to the returned String produces a String.
				double val = extend.getFxCoef();
				Double value = Math.abs(val);
				if(value == 0){
					return "0";
				}
				return '±' + StringUtil.formatDecimalByDef(value);
			}
			else if("standardPrice".equals(fieldName)){
				return extend.getStandardPrice();
			}
			else if("fjCtrlPrice".equals(fieldName)){
				return extend.getCtrlPrice();
			}
		}
		
		return super.getFieldValue(obj, fieldName);
	}
	
	private void setChildData(boolean checked, MaterialExcel excel){
		List<MaterialExtend> mateExtends = excel.getMaterialList();
		if(CollectionUtil.isEmpty(mateExtends)){
			return;
		}
		
		for(MaterialExtend mateExtend : mateExtends){
			mateExtend.setChecked(checked);
		}
	}
	
	/**
	 * A parent becomes checked only when every child, including the one just edited, is checked.
	 * Any unchecked child clears the parent's flag.
	 */
	private void setParentData(boolean checked, MaterialExtend mate){
		MaterialExcel excel = mate.getParent();
		List<MaterialExtend> mateExtends = excel.getMaterialList();
		boolean isAll = true;
		for(MaterialExtend mateExtend : mateExtends){
			if(mateExtend.isChecked() != checked ){
				isAll = false;
				break;
			}
		}
		if(checked){
			if(isAll){
				excel.setChecked(checked);
			}
		}else{
			excel.setChecked(checked);
		}
	}
	

}
