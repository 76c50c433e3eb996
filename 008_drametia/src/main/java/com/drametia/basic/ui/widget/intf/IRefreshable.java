package com.drametia.basic.ui.widget.intf;

/**
 * 可刷新的界面部件.
 */
public interface IRefreshable {

	/**
	 * 重新读取数据并刷新界面.
	 */
	void performRefresh();
}
