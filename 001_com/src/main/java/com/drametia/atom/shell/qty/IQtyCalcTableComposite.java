package com.drametia.atom.shell.qty;

import com.drametia.atom.shell.util.inf.IListingObserverComposite;

/** 
 * @{code 工程量表达式计算界面接口
 * 
 */
public interface IQtyCalcTableComposite extends IListingObserverComposite {

	/**
	 * @{code 设置选中表达式对象
	 * @param item - 工程量表达式对象
	 */
	public void setItem(Object item);
		
}
