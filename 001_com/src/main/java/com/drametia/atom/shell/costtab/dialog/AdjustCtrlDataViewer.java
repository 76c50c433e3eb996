/*
 * Maps the columns of the adjustment table to AdjustControl rows by field name and writes edited
 * control amounts back. Amount columns are read and stored rounded to the row's decimal count.
 * Rate columns come from the AQWMSGF item of the row's cost table and are rounded to three places,
 * while fee columns are looked up by code. Any field or object it does not recognise falls through
 * to EasyDataViewer.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer.RefreshType;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.List;

/**
 * <p>按比例调整限价数据辅助类</p>
 *       	
 */
public class AdjustCtrlDataViewer extends EasyDataViewer {
    
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if(obj instanceof AdjustControl){
			AdjustControl adjustControl = (AdjustControl)obj;
			CostItem costItem = adjustControl.getCostItem();
			if(costItem == null){
				// A row without a cost item shows blank in every column, including columns the
				// superclass would otherwise handle.
				return null;
			}
			int dec = adjustControl.getDec();
			
			if("name".equals(fieldName)){
				//名称
				return costItem.getName();
			}else if("ctrl.aqwmsgf".equals(fieldName)){
				// Amounts are rounded to the row's precision for display; for example, 1234.567
				// with dec 2 shows as 1234.57.
				return FuncMath.roundFloatTo(adjustControl.getAqwmsgf(), dec);
			}else if("ctrl.wmsgf".equals(fieldName)){
				return FuncMath.roundFloatTo(adjustControl.getWmsgf(),dec);
			}else if("ctrl.aqsgf".equals(fieldName)){
				return FuncMath.roundFloatTo(adjustControl.getAqsgf(),dec);
			}else if("ctrl.lsssf".equals(fieldName)){
				return FuncMath.roundFloatTo(adjustControl.getLsssf(), dec);
			}else if("ctrl.yzgczjf".equals(fieldName)){
				return FuncMath.roundFloatTo(adjustControl.getYzzjf(), dec);
			}
			
			//获取安全文明施工费率
			else if("rate.aqwmsgf".equals(fieldName)){
				CalcCostItem cItem = getAQWMSGFItem(costItem);
				// Rows with no resolvable AQWMSGF item show blank rate cells.
				return (cItem!=null) ? FuncMath.roundFloatTo(cItem.getRate(), 3) : null;
			}
			//获取安全文明施工默认费率
			else if("defRate.aqwmsgf".equals(fieldName)){
				CalcCostItem cItem =  getAQWMSGFItem(costItem);
				return (cItem!=null) ? FuncMath.roundFloatTo(cItem.getDefaultRate(),3) : null;
			}
			
			else if(fieldName.startsWith("fee")){
				// A field such as "fee.fbfy" is split on the dot and looked up as code "FBFY". Any
				// other shape, such as a plain "fee" or three parts, passes the whole field name
				// unchanged.
				String[] split = fieldName.split("\\.");
				String code = fieldName;
				if(split.length == 2){
					code = split[1].toUpperCase();
				}
				return adjustControl.getFeeValueByCode(code);
			}
			
		}
		return super.getFieldValue(obj, fieldName);
	}
	
	/**
	 * Takes the cost table from the first StepCost child, either for a UnitProject that is a unit
	 * cost or for a SpecListing that is not. Every other row, and any row with no StepCost child,
	 * gets null.
	 */
	private CalcCostItem getAQWMSGFItem(CostItem costItem){
		CostTab costTab = null;
		boolean isUnitCost = CostItemUtil.isUnitCost(costItem); //单位工程
		if(isUnitCost){
			/**
			 * 单位工程从其第一个StepCost子节点获取费用表
			 */
			if(costItem instanceof UnitProject){
				
				List<StepCost> stepCosts = costItem.getChildrenByClass(StepCost.class);
				if(CollectionUtil.isEmpty(stepCosts)){
					return null;
				}
				
				costTab = stepCosts.get(0).getCostTab();
			}
		}else{
			if(costItem instanceof SpecListing){
				List<StepCost> stepCosts = costItem.getChildrenByClass(StepCost.class);
				if(CollectionUtil.isEmpty(stepCosts)){
					return null;
				}
				costTab = stepCosts.get(0).getCostTab();
			}
		}
		
		if(costTab == null){
			return null;
		}
		int index = costTab.getItemIndexByCode("AQWMSGF"); //按安全文明施工费编码查找费用项
		if(index >= 0){
			return (CalcCostItem)costTab.getItem(index);
		}
		return null;
	}
	
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		if(obj instanceof AdjustControl){
			AdjustControl adjustControl = (AdjustControl)obj;
			double value = 0d;
			// Text that does not parse as a number is treated as 0, so non-numeric input sets the
			// amount to zero.
			if(NumberUtil.isDouble(String.valueOf(element))){
				value = Double.valueOf(String.valueOf(element));
			}
			int dec = adjustControl.getDec();
			// The value is rounded before the comparison, so typing 10.004 over 10.00 at two
			// decimals counts as unchanged.
			value = FuncMath.roundFloatTo(value, dec);
			/**
			 * 值未变化时不刷新
			 */
			if("ctrl.aqwmsgf".equals(fieldName)){
				double aqwmsgf = adjustControl.getAqwmsgf();
				if(NumberUtil.sameDouble(aqwmsgf, value)){
					return RefreshType.NONE;
				}
				adjustControl.setAqwmsgf(value);
				// A real change refreshes the whole table rather than a single cell.
				return RefreshType.TABLE;
			}else if("ctrl.wmsgf".equals(fieldName)){
				double wmsgf = adjustControl.getWmsgf();
				if(NumberUtil.sameDouble(wmsgf, value)){
					return RefreshType.NONE;
				}
				adjustControl.setWmsgf(value);
				return RefreshType.TABLE;
			}else if("ctrl.aqsgf".equals(fieldName)){
				double aqsgf = adjustControl.getAqsgf();
				if(NumberUtil.sameDouble(aqsgf, value)){
					return RefreshType.NONE;
				}
				adjustControl.setAqsgf(value);
				return RefreshType.TABLE;
			}else if("ctrl.lsssf".equals(fieldName)){
				double lsssf = adjustControl.getLsssf();
				if(NumberUtil.sameDouble(lsssf, value)){
					return RefreshType.NONE;
				}
				adjustControl.setLsssf(value);
				return RefreshType.TABLE;
			}
			else if("ctrl.yzgczjf".equals(fieldName)){
				double yzgczjf = adjustControl.getYzzjf();
				if(NumberUtil.sameDouble(yzgczjf, value)){
					return RefreshType.NONE;
				}
				adjustControl.setYzzjf(value);
				return RefreshType.TABLE;
			}
		}
		// Fields other than the five control amounts, including the rate and fee columns, are
		// handed to the superclass.
		return super.setFieldValue(obj, fieldName, element);
	}
	
}
