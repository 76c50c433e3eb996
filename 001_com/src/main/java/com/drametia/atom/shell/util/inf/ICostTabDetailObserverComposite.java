package com.drametia.atom.shell.util.inf;

/**
 * 定额侧Tab界面用到的解耦界面观察者（跟已显示的定额侧Tab的明细界面关联）
 * 主要是为了解耦界面调用。主要用于刷新显示CostItem-Tab界面。
 */
public interface ICostTabDetailObserverComposite {
	
	/**
	 * 刷新明细对象数据(CostItem的Tab)
	 * @param costItem
	 */
	public void updateCostTabDetail(Object costItem);
	
	/**
	 * 刷新CostItem-Tab界面的数据
	 */
	public void updateCostTab(Object data);
}
