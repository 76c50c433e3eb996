package com.drametia.atom.shell.searchprice.extend;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * 自定义查询价格扩展点
 */
public interface ISearchPriceExtend {
	/**
	 * @Title: createComp 
	 * @Description: 创建查询控件
	 * @param comp
	 * @param priceTree
	 * @return Composite
	 */
	public Composite createComp(Composite comp, GridTreeViewer priceTree);
}
