package com.drametia.atom.shell.util.inf;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;

import org.eclipse.nebula.widgets.grid.Grid;

/**
 * Composite that applies an expression to a cost item and exposes its lower grid and CostTab type.
 */
public interface IBaseExpressionComp {
	
	/**
	 * 获取下边的grid
	 */
	public Grid getGrid();
	/**
	 * 返回CostTab中哪个tab的类型。
	 */
	public String getCostTabType();
	/**
	 * 应用表达式
	 * @param item
	 * @param expression
	 * @return
	 */
	public boolean applyExpression(FlatCalcCostItem item,String expression);
	
	/**
	 * 应用输入检查，比单价的公式的检查，必须设置几个详细内容的某些对象
	 * 才能检查。
	 * @return
	 */
	public boolean checkComposite();
}
