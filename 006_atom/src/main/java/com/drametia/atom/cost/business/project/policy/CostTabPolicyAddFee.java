/*
 * Adds a fee row with the policy's fee code to a cost table. If a row with that code already
 * exists, it recomputes that row's base expression instead, and undo either removes the row or
 * blanks it. applyToCostTab looks the row up once and sends it to one of three paths. If there is
 * no row and no baseFee, createItem places the row by insertBefore. If there is no row and baseFee
 * is set, createItemByBaseFee places it at the base row's index. If the row exists,
 * setCalcItemExpression updates it. When needReOrder is set and the row is a FlatCalcCostItem,
 * FlatCostTabReOderSnoUtil renumbers the table after an insert and before a delete.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.support.tools.StringUtil;

public class CostTabPolicyAddFee extends CostTabPolicy {
	private String name;
	private String units;
    private int level; //费用级别
	private double rate;
	/**
	 * Base expression for the added row. When it is empty and baseFee is set, the base fee row's
	 * expression is used instead.
	 */
	private String baseExpr;
	/**
	 * Comma-separated fee codes. The new row takes the index of the first listed code that is
	 * present in the table.
	 */
	private String insertBefore;
	/**
	 * Defaults to false, so the table is not renumbered unless this is set.
	 */
	private boolean needReOrder=false;
    private String baseFee;//基于费用编码

	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	/**
	 * getUnit/setUnit read and write the same units field as getUnits/setUnits.
	 */
	public String getUnit() {
		return units;
	}


	public void setUnit(String unit) {
		this.units = unit;
	}


	public int getLevel() {
		return level;
	}


	public void setLevel(int level) {
		this.level = level;
	}


	public double getRate() {
		return rate;
	}


	public void setRate(double rate) {
		this.rate = rate;
	}


	public String getBaseExpr() {
		return baseExpr;
	}


	public void setBaseExpr(String baseExpr) {
		this.baseExpr = baseExpr;
	}


	public String getBaseFee() {
		return baseFee;
	}


	public void setBaseFee(String baseFee) {
		this.baseFee = baseFee;
	}

	 @Override
	    public void applyToCostTab(CostTab costTab,boolean undo) {
	        // The row is looked up once by fee code, and the same reference drives both the undo
	        // path and the apply path.
	        CalcCostItem cItem = getCostTabItemByCode(costTab,this.getFeeCode());
	        if (undo) {
	            restoreCostTab(costTab, cItem);
	            return;
	        }
	        applyToCostTab(costTab,cItem);
	    }
	 
	 private void applyToCostTab(CostTab costTab,CalcCostItem cItem){
		 //如果费率项为空，就创建一个新项
	        if (cItem == null) {
	            // With no base fee code, the position comes from insertBefore. With one, the row
	            // is placed relative to the base fee row.
	            if (StringUtil.isStringEmptyOrNull(baseFee)) {
	                createItem(costTab);
	                return;
	            }
	            createItemByBaseFee(costTab);
	            return;
	        }
	        setCalcItemExpression(costTab,cItem);
	 }
	 
	 private void setCalcItemExpression(CostTab costTab,CalcCostItem cItem){
		 // A null current expression becomes an empty string, so the comparison below cannot
		 // throw.
		 String baseExpression = StringUtil.getStringWhetherNull(cItem
				 .getBaseExpression()).trim();
		 String policyExpr = null;
		 //设置调整项的基数
		 if(StringUtil.isStringEmptyOrNull(baseFee)){
			 //获取公式，为空时取空串，并去掉空格
			 policyExpr= StringUtil.getStringWhetherNull(this.getBaseExpr())
					 .trim();
		 }else{
			 //基于编码获取表达式
			 policyExpr=getExprByBaseItem(costTab);
		 }
		 //如果构造的公式和现在公式不一致，就设置该项的基数
		 if(policyExpr!=null&&!baseExpression.equalsIgnoreCase(policyExpr)){
			 // policyExpr is null only when baseFee names a row missing from the table, and then
			 // the expression is kept. The comparison ignores case, so "a+b" against "A+B" counts
			 // as unchanged and is not written.
			 cItem.setBaseExpression(policyExpr);
		 }
		 // restore() runs whether or not the expression was changed.
		 cItem.restore();
	 }
	 /**
	  * Returns null when the base row is absent. Otherwise it returns baseExpr, falling back to
	  * the base row's expression.
	  */
	 private String getExprByBaseItem(CostTab costTab) {
	        CalcCostItem tmpItem = getCostTabItemByCode(costTab,this.baseFee);
	        if (tmpItem == null) {
	            return null;
	        }//如果调整策略中没有指定公式，就直接取基数编码的表达式
	        if (StringUtil.isStringEmptyOrNull(baseExpr)) {
	            return tmpItem.getBaseExpression();
	        }
	        return baseExpr;
	    }
     /**
      * Undo does nothing when the row with the fee code is not in the table.
      */
     private void restoreCostTab(CostTab costTab, CalcCostItem cItem) {
	        if (cItem == null) {
	            return;
	        }
	        //如果可以删除，就找到基数编码中对应的项，然后重新排序
	        if (CostTabPolicyAdjustStrategy.canDelCostTabItem(cItem)) {
	            //如果基数编码不为空
	            if (!StringUtil.isStringEmptyOrNull(baseFee)) {
	                //找到它的公式的基数
	                CalcCostItem baseItem = getCostTabItemByCode(costTab,baseFee);
	                // When baseFee is set but its row has gone, the added row is left as it is: it
	                // is neither deleted nor reset.
	                if (baseItem == null) {
	                    return;
	                }
	                //重新排序
	                if (needReOrder && cItem instanceof FlatCalcCostItem) {
	                    //重新排列除当前项外的所有项
	                    FlatCostTabReOderSnoUtil.reOrderTabExclude((FlatCostTab)costTab,(FlatCalcCostItem) cItem);
	                }
	                //删除当前项
	                costTab.delete(cItem);
	                return;
	            }
	            //重新排序
	            if (needReOrder && cItem instanceof FlatCalcCostItem) {
	                FlatCostTabReOderSnoUtil.reOrderTabExclude((FlatCostTab)costTab,(FlatCalcCostItem) cItem);
	            }
	          //删除当前项
	            costTab.delete(cItem);
	            return;
	        }
	        //恢复当前费用项
	        cItem.setBaseExpression("");
	        cItem.setRate(0);
	    }
     //根据基础项创建项
     private void createItemByBaseFee(CostTab costTab) {
	        // Nothing is created when the base fee row cannot be found.
	        CalcCostItem tmpItem = getCostTabItemByCode(costTab,this.baseFee);
	        if (tmpItem == null) {
	            return;
	        }
	        //创建项
	        CalcCostItem cItem = costTab.createCalcCostItem();
	        fillItemData(cItem, tmpItem);
	        // The base fee row's current index is used as the insert position for the new row.
	        costTab.insert(costTab.indexOf(tmpItem), cItem);
	        //重新排序
	        if (needReOrder && cItem instanceof FlatCalcCostItem) {
	            FlatCostTabReOderSnoUtil.reOrderTab((FlatCostTab)costTab,(FlatCalcCostItem) cItem);
	        }
	    }
     /**
      * Fills the new row from the policy. When baseExpr is empty, the expression is copied from
      * the base fee row.
      */
     private void fillItemData(CalcCostItem cItem, CalcCostItem tmpItem) {
	        //设置项的编码、费用名称，定额单位
	        cItem.setCode(this.getFeeCode());
	        cItem.setName(name);
	        cItem.setUnits(units);
	        //设置项的初始费率、当前费率
	        cItem.setDefaultRate(rate);
	        cItem.setRate(rate);
	        //如果是计算公式为空，则取基础项的基数
	        if (StringUtil.isStringEmptyOrNull(baseExpr)) {
	            cItem.setBaseExpression(tmpItem.getBaseExpression());
	        } else {
	            cItem.setBaseExpression(baseExpr);
	        }
	        //如果该项是费用项，就设置其费用级别
	        if (cItem instanceof FlatCalcCostItem) {
	            ((FlatCalcCostItem) cItem).setLevel(level);
	        }
	    }
     //创建项
     private void createItem(CostTab costTab) {
	        CalcCostItem cItem = costTab.createCalcCostItem();
	        // This overload fills the row and also works out where it goes.
	        int inserIndex = fillItemData(costTab, cItem);
	        costTab.insert(inserIndex, cItem);
	        //重新排序
	        if (needReOrder && cItem instanceof FlatCalcCostItem) {
	            FlatCostTabReOderSnoUtil.reOrderTab((FlatCostTab)costTab,(FlatCalcCostItem) cItem);
	        }
	    }
     
     /**
      * Unlike the other overload, baseExpr is written as it is, even when it is empty or null, and
      * the return value is the insert index.
      */
     private int fillItemData(CostTab costTab, CalcCostItem cItem) {
	        //填充该项数据
	        cItem.setCode(this.getFeeCode());
	        cItem.setName(name);
	        cItem.setUnits(units);
	        //设置初始费率、默认费率、基数公式
	        cItem.setDefaultRate(rate);
	        cItem.setRate(rate);
	        cItem.setBaseExpression(baseExpr);
	        //如果该项是费用行，就设置级别
	        if (cItem instanceof FlatCalcCostItem) {
	            ((FlatCalcCostItem) cItem).setLevel(level);
	        }
	        return getInserIndex(costTab);
	    }
     private int getInserIndex(CostTab costTab) {
	    //计算插入的位置
	        String[] feeCodes = insertBefore.split(",");
	        for (int i = 0; i < feeCodes.length; i++) {
	        	
	        	CalcCostItem tmpItem = getCostTabItemByCode(costTab,feeCodes[i]);
	            int inserIndex = costTab.indexOf(tmpItem);
	            //获取这个编码的索引位置
	            if (inserIndex >= 0) {
	                return inserIndex;
	            }
	        }
	        // Returns -1 when no listed code is found, and createItem passes that value straight
	        // to costTab.insert.
	        return -1;
	    }

	 
	 
	public String getInsertBefore() {
		return insertBefore;
	}


	public void setInsertBefore(String insertBefore) {
		this.insertBefore = insertBefore;
	}


	public String getUnits() {
		return units;
	}


	public void setUnits(String units) {
		this.units = units;
	}

 


	public boolean isNeedReOrder() {
		return needReOrder;
	}


	public void setNeedReOrder(boolean needReOrder) {
		this.needReOrder = needReOrder;
	}


	@Override
	public boolean samePolicyAdjust(CostTabPolicy tabPolicy) {
		// Policies of another class never match.
		if (!(tabPolicy instanceof CostTabPolicyAddFee)) {
			return false;
		}
		boolean result = super.samePolicyAdjust(tabPolicy);
		CostTabPolicyAddFee addFee = (CostTabPolicyAddFee) tabPolicy;

		// rate, level and needReOrder are not compared, so two policies that differ only in those
		// fields count as the same.
		result = result
				&& (StringUtil.sameStr(baseFee, addFee.getBaseFee())
						&& StringUtil.sameStr(insertBefore,
								addFee.getInsertBefore())
						&& StringUtil.sameStr(name, addFee.getName())
						&& StringUtil.sameStr(units, addFee.getUnits()) && StringUtil
							.sameStr(baseExpr, addFee.getBaseExpr()));
		return result;
	}

     
	 
}
