package com.drametia.atom.shell.util.inf;

import com.drametia.basic.ui.util.OperationType;

import org.eclipse.swt.widgets.Composite;

/**
 * 套录Grid的数据接收器
 */
public interface ISelectionDialogReceiver {
	
	/**
	 * 取当前显示的界面
	 */
	public Composite getCurrentComposite();
	
	/**
	 * 将选定的数据插入到指定界面及其Grid表中
	 * @param parentComp 父界面 
	 * @param operType 接收的操作类型，决定下位的插入顺序【<b>要素插入品牌前使用</b>】
	 */
	public int insertSelection(Object parentComp,OperationType operType);
}
