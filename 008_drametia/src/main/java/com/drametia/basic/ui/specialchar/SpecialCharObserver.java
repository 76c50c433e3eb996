package com.drametia.basic.ui.specialchar;

import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * 接收特殊字符的界面：{@link SpecialCharDialog} 把选中的字符插入到观察者的控件中。
 */
public interface SpecialCharObserver {

	/**
	 * @return 可以插入特殊字符的控件
	 */
	List<Control> getObserverControl();

	/**
	 * 在控件的当前位置插入特殊字符
	 * 
	 * @param control     控件（{@link #getObserverControl()} 中的一个）
	 * @param specialChar 特殊字符
	 */
	void insertSpecialChar(Control control, String specialChar);
}
