/*
 * Holds one rate row: a group of unit projects, their total building area, and the AQWMSGF rate
 * derived from that area. The rate range comes from the first unit project. The area is either
 * summed from each project's survey or set from a list of areas, and each area change recomputes
 * the rate.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tuple.Tuple;

import java.util.List;

public class CalcAQWMSGModel {
	private List<UnitProject> unitProjects;
	private double area = 0.0;
	private double aqwmsgfl = 0.0d;
	private String name;
	private List<Double> areas;
	public List<UnitProject> getUnitProjects() {
		return unitProjects;
	}
	public void setUnitProjects(List<UnitProject> unitProjects) {
		setUnitProjects(unitProjects, true);
	}
	/**
	 * With needCalcArea false, the list is stored but the area and rate keep their current values.
	 */
	public void setUnitProjects(List<UnitProject> unitProjects, boolean needCalcArea) {
		this.unitProjects = unitProjects;
		if(needCalcArea){
			setArea();
			setAqwmsgfl(unitProjects);
		}
	}
	private void setAqwmsgfl(List<UnitProject> unitProjects) {
		// Uses only the first unit project's range. A null range leaves the rate unchanged, and a
		// null bound counts as 0.
		if(CollectionUtil.isEmpty(unitProjects)) return;
		UnitProject unitProject = unitProjects.get(0);
		 Tuple<Double, Double> rateRange = CostQuotaUtil.getAQWMSGFRateRange(unitProject);
		if( rateRange != null) {
			double maxRate =( rateRange.right() == null ? 0.0:rateRange.right()) ;
			double minRate = (rateRange.left() == null ? 0.0:rateRange.left()) ;
			setAqwmsgfl(maxRate, minRate);
		}
	}
	// 面积在1万到3万之间时按区间插入法计算费率
	private void setAqwmsgfl(double hightRate, double lowRate) {
		if(area <= 10000){
			aqwmsgfl  = hightRate;
		}else if(area > 10000 && area <=30000){
			aqwmsgfl = FormatUtil.roundFloatTo(hightRate - ((area-10000)*(hightRate-lowRate))/20000, 2);
		}else{
			aqwmsgfl = lowRate;
		}
	}
	private void setArea() {
		if(CollectionUtil.isEmpty(unitProjects)) return;
		for (UnitProject unitProject : unitProjects) {
			Survey survey = unitProject.getSurvey();
			// Adds the survey item named for building area from every unit project.
			SurveyItem item = survey.getItemByName("建筑面积");
			area += item.getFloatValue();
		}
		area = FuncMath.roundFloatTo(area,-3);
	}
	public void setArea(double area) {
		this.area = area;
		setAqwmsgfl(unitProjects);
	}
	public void setArea(List<Double> areas) {
		this.areas = areas;
		double allArea = 0;
		// An empty list is still stored in areas, but it leaves the area and rate unchanged.
		if( CollectionUtil.isEmpty(areas) ) return;
		for (Double newArea : areas) {
			allArea += newArea;
		}
		setArea(FuncMath.roundFloatTo(allArea, -3));
	}
	public double getArea() {
		return area;
	}
	public double getAqwmsgfl() {
		return aqwmsgfl;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<Double> getAreas() {
		return areas;
	}
	
}
