/*
 * Wraps a CostItem for the summary grid, adding a dotted serial number set by the tree builder,
 * plus area and per-area cost, which the constructor works out once from survey data. Name, total
 * and named cost values are read through to the wrapped item on each call.
 */
package com.drametia.atom.shell.flatsumcostview;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 汇总显示项目,包装造价项目以供界面显示
 */
public class SubCostDispItem  extends BaseItem{
	/**本项目序号,各级以"."分隔*/
	private String sno;
	/**本项目关联项目*/
	private CostItem costItem;
	/**本项目面积*/
	private double area;
	/**本项目平米造价*/
	private double perAreaCost;
	
	
	public String getSno() {
		return sno;
	}

	public void setSno(String sno) {
		this.sno = sno;
	}
	public SubCostDispItem(CostItem costItem){
		this.costItem=costItem;
		initAreaNCost();
	}
	
	public CostItem getCostItem() {
		return costItem;
	}
	
	public String getName() {
		//序号为"小计"时名称返回""
		if(StringUtil.sameStr("小计", getSno())){
			return "";
		}else{
			return costItem.getName();
		}
	}

	
	public double getTotal() {
		return costItem.getTotal();
	}
	
	public double getCostValue(String costCode){
		Double d=costItem.getValueByName(costCode);
		// A missing value reads as 0; otherwise it is rounded with FuncMath.roundFloatTo(…, -2).
		return d==null?0:FuncMath.roundFloatTo(d, -2);
	}
	
	
	private double getSurveryValue(Survey survey,String name){
		String val=SurveyUtil.getSurveyItemValue(survey, name);
		// Non-numeric or missing survey text yields 0.
		if(NumberUtil.isDouble(val)){
			return FuncMath.roundFloatTo(Double.valueOf(val), -2);
		}else{
			return 0;
		}
		
	}
	
	public void initAreaNCost(){
		// Project is tested before ISurvey and uses its total building area entry.
		if(costItem instanceof Project){
			Survey survey=((Project)costItem).getSurvey();	
			area=this.getSurveryValue(survey,"总建筑面积");
			perAreaCost=getSurveryValue(survey,"平米经济指标");
		}else if(costItem instanceof ISurvey){
			Survey survey=((ISurvey)costItem).getSurvey();
			area=this.getSurveryValue(survey,"建筑面积");
			perAreaCost=getSurveryValue(survey,"平米经济指标");
		}else{
			// Other items take the owning UnitProject's area and derive cost per area, e.g. total
			// 150000 over area 300 gives 500; a zero area gives 0, and with no owning unit project
			// both stay 0.
			UnitProject unitP=costItem.getOwnerByClass(UnitProject.class);
			if(unitP!=null){
				Survey survey=unitP.getSurvey();
				area=this.getSurveryValue(survey,"建筑面积");
				perAreaCost=NumberUtil.doubleIsZero(area)?0:FuncMath.roundFloatTo((costItem.getTotal()/area), -2);
			}
		}
		
	}
	
	public double getArea() {
		return area;
	}

	public double getPerAreaCost() {
		return perAreaCost;
	}

	
}
