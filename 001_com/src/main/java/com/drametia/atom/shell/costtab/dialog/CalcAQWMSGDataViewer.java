/*
 * Supplies grid cell text and edits for the AQWMSGF rows. The fields unitName and name become a
 * sub project and unit project path, and an edit to the area field of a row is parsed into a
 * double. Every other field, and every other type, goes to EasyDataViewer.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.List;

/**
 * 用于自定义对表格内数据提取的方法的封装
 *计算AQWMSGF需要用到数据视图器
 */
public class CalcAQWMSGDataViewer extends EasyDataViewer {

	/**
	 * 获取对应列的数据
	 */
	@Override
	public Object getFieldValue(Object obj, String field) {
		if("unitName".equals(field)) { //分部工程名称列
			return getSubProjectName(obj);
		} else if("name".equals(field)) {
			// A name request for something other than a unit project falls through to the base
			// viewer.
			if(obj instanceof UnitProject) {
				UnitProject unitProject = (UnitProject) obj;
				return this.genFullName(unitProject);
			}
		}
		
		return super.getFieldValue(obj, field);
	}
	
	/**
	 * A row with several unit projects shows "-", a single one shows its full path, and an empty
	 * row or any other object shows "".
	 */
	private Object getSubProjectName(Object obj) {
		//分包一行的名称，如果是多工程的合值，为“-”， 单个就显示分部工程名称
		if(obj instanceof CalcAQWMSGModel) {
			CalcAQWMSGModel calcAQWMSGModel = (CalcAQWMSGModel)obj;
			List<UnitProject> unitProjects = calcAQWMSGModel.getUnitProjects();
			
			if(CollectionUtil.isEmpty(unitProjects)) {
			    return "";
			}
			
			if(unitProjects.size() > 1) { //多个合值
			    return "-";
			} else { //一个分部
				UnitProject unitProject = unitProjects.get(0);
				return genFullName(unitProject);
			}
		}
		return "";
	}
	
	private Object genFullName(UnitProject unitProject) {
		SubProject subProject = unitProject.getOwnerByClass(SubProject.class);
		
		if(subProject == null) {
			return "";
		}
		
		
		// Example: sub project S1 owning unit project U1 gives S1\U1. A unit project with no
		// SubProject owner shows "".
		return subProject.getName() + "\\" + unitProject.getName();
	}

	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String field, Object value) {
		
		// The value is turned to text first. Non-numeric text leaves the area unchanged and asks
		// for no refresh, while a number sets the row's single area and refreshes the row.
		if(obj instanceof CalcAQWMSGModel && "area".equals(field)) {
			CalcAQWMSGModel calcAQWMSGModel = (CalcAQWMSGModel) obj;
			if(NumberUtil.isDouble(String.valueOf(value))) {
			     calcAQWMSGModel.setArea(Double.valueOf(String.valueOf(value)));
			     return AbstractDataViewer.RefreshType.ROW; //需要刷新行
			} else {
				return AbstractDataViewer.RefreshType.NONE;
			}
		}
		return super.setFieldValue(obj, field, value);
	}

}
