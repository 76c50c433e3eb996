package com.drametia.atom.shell.util.inf;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.Shell;

/**
 * CostItem Tab相关的Composite通用接口，主要用于获取当前操作对象来实现掺杂CostItem类型的
 * 操作。
 */
public interface ICostItemComposite {

	/**
	 * 获取表格树查看器
	 * @return
	 */
	public GridTreeViewer getGridTreeViewer();
	
	/**
	 * Returns the shell that hosts this composite's controls.
	 */
	public Shell getShell();
	/**
	 * 
	 * 返回指定类型的选中元素
	 * @param cls
	 * @return
	 */
	public <T,E extends T> List<E> getItemsByType(Class<E> cls);
	/**
	 * 刷新表格查看器
	 */
	public void refreshGridViewer();
	/**
	 * 获取选中的对象
	 * @return
	 */
	public <T> List<T> getSelectItems();
}
