package com.drametia.basic.ui.util;

/**
 * 接收选择结果的对象：选择对话框把选中的元素交给它插入。
 */
public interface IDialog {

	/**
	 * 插入选中的元素
	 * 
	 * @param element 选中的元素
	 */
	void insertSelection(Object element);
}
