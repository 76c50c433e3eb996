/*
 * Keeps the checkboxes of CSV import rows in step between a MaterialCsv parent row and its
 * MaterialCsvExtend children, and supplies cell values for the child rows. When one row's
 * "checked" field is edited, the viewer writes that row's flag and then adjusts its relatives. It
 * asks for a whole-table refresh because rows other than the edited one may have changed.
 */
package com.drametia.atom.shell.project.material.excel.viewer;

import com.drametia.atom.shell.project.material.excel.entity.MaterialCsv;
import com.drametia.atom.shell.project.material.excel.entity.MaterialCsvExtend;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class MaterialCsvDataViewer extends EasyDataViewer {

	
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
			
			if(obj instanceof MaterialCsv){
				MaterialCsv excel = (MaterialCsv) obj;
				excel.setChecked(checked);
				this.setChildData(checked, excel);
				return AbstractDataViewer.RefreshType.TABLE;
			}
			else if(obj instanceof MaterialCsvExtend){
				MaterialCsvExtend mate = (MaterialCsvExtend) obj;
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
		
		if(obj instanceof MaterialCsvExtend){
			MaterialCsvExtend extend = (MaterialCsvExtend) obj;
			
			if("code".equals(fieldName)){
				return extend.getCode();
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
		}
		
		return super.getFieldValue(obj, fieldName);
	}
	
	private void setChildData(boolean checked, MaterialCsv excel){
		// Checking or unchecking a parent copies the same flag onto every child. A parent with no
		// children stops after its own flag is set.
		List<MaterialCsvExtend> mateExtends = excel.getMaterialList();
		if(CollectionUtil.isEmpty(mateExtends)){
			return;
		}
		
		for(MaterialCsvExtend mateExtend : mateExtends){
			mateExtend.setChecked(checked);
		}
	}
	
	/**
	 * Runs after the child's own flag has been written, so the loop also sees the edited child.
	 * For example, with three children of which two are checked, checking the third makes isAll
	 * true and the parent becomes checked. Unchecking any child always unchecks the parent.
	 */
	private void setParentData(boolean checked, MaterialCsvExtend mate){
		MaterialCsv excel = mate.getParent();
		List<MaterialCsvExtend> mateExtends = excel.getMaterialList();
		boolean isAll = true;
		for(MaterialCsvExtend mateExtend : mateExtends){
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
