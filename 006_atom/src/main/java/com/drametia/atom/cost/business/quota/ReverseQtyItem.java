/*
 * Solves for the value of one named variable that makes a cost table's total reach a target. It
 * works on a new FlatCostTab assigned from the given table and a new ValueSet filled from the
 * given variables. getVarBy records a start point and a first guess, then repeatedly interpolates
 * a new guess from all recorded (total, value) pairs, recalculates, and keeps the guess only while
 * the total gets closer.
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 工程量反算
 *
 */
public class ReverseQtyItem extends CostItem {

	private CostTab costTab;
	/**
	 * Interpolation results keyed "from_end"; cleared on each solve because they depend on the
	 * target and the recorded lists.
	 */
	private Map<String, Double> cache = new HashMap<String, Double>();
	/**
	 * Index i of this list and of varList form one recorded point: the total reached with the i-th
	 * variable value.
	 */
	private List<Double> totalList = CollectionUtil.createList(new Double[0]);
	private List<Double> varList = CollectionUtil.createList(new Double[0]);
	private ValueSet valueSet;
	private double targetTotal;
	private String flag;
	private Project project;

	//rs 为变量集合，getValueByName从中取变量值
	  //project主要为了执行项目计价计算规则
	public ReverseQtyItem(CostTab tab, ValueSet rs, Project project) {
		costTab = new FlatCostTab();
		costTab.assign(tab);
		valueSet = new ValueSet();
		rs.addTo(valueSet);
		this.project = project;
	} 
	
	private void initialize() {
		cache.clear();
		totalList.clear();
		varList.clear();
		//根据flag  取flag对应的变量值
		double startVar = ValueSetUtil.getValue(flag, valueSet);
		//计算费用值
		double startTotal = costTab.getTotal();
		totalList.add(startTotal);
		varList.add(startVar);
		//下次期望值
		double firstTry = startVar + targetTotal - startTotal;
		calcTotal(firstTry);
	}
	
	//按给定变量值重新计算费用表合计
	private void calcTotal(double var) {
		 //本次的工程量
		 valueSet.setValue(flag, var);
		 costTab.calcNotify(costTab, IMessage.MsgType.DOWNMSG_TYPE);
		 //开始解析计算各行记录的数量
		 costTab.calc(this,new ProjectParam(project));
		 totalList.add(costTab.getTotal());
		 varList.add(var);
	}
	
	//求工程量
	
	//flag 变量名
	//target 目标值
	public double getVarBy(String flag, double target) {
		this.flag = flag;
		this.targetTotal = target;
		//初始化
		initialize();
		int n = 1;
		while (!NumberUtil.sameDouble(last(totalList), targetTotal)) {
			//获取最后一个值		 
			double oldLast = last(totalList);
			//插值求下一个变量值
			double newVar = poly(0, n);
			//重新计算新增   newVar 
			calcTotal(newVar);
			double newLast = last(totalList);
			double oldDelta = Math.abs(oldLast - targetTotal);
			double newDelta = Math.abs(newLast - targetTotal);		
			if (oldDelta <= newDelta) {	//如果老值更接近目标值，则新值不需要添加
				varList.remove(varList.size() - 1);
				totalList.remove(totalList.size() - 1);	
				break;				
			} else {
				n++;
			}
		}
		return last(varList);

	}

	private double last(List<Double> list) {
		return list.get(list.size() -1 );
	}
	
	//Neville插值：以合计值为自变量，求目标合计对应的变量值
	private double poly(int from, int end) {
		if (from == end) {
			return varList.get(from);
		}
		String key = getKey(from, end);
		if (cache.containsKey(key)) {
			return cache.get(key);
		} else {
			double x = targetTotal;
			double xj = totalList.get(end);
			double xi = totalList.get(from);
			// Neville step with totals as x: for points (100, 10) and (160, 60) and target 150,
			// ((160-150)*10 + (150-100)*60) / (160-100) = 51.67.
			double result = ((xj - x) * poly(from,  end - 1) + (x - xi) * poly(from + 1, end)) / (xj - xi);
			cache.put(getKey(from, end), result);
			return result;
		}
	}

	private String getKey(int i, int j) {
		return i + "_" + j;
	}

	@Override
	public Double getValueByName(String name) {
		return valueSet.getValue(name);
	}
	
	
	
	

}
