package com.drametia.basic.ui.widget.intf;

/**
 * 数据变化后通知界面刷新.
 */
public interface IUpdateUINotify {

	/**
	 * 刷新全部界面内容.
	 */
	void refreshAll();
}
