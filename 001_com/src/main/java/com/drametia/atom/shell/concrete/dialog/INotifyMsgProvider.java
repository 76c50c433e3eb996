package com.drametia.atom.shell.concrete.dialog;

/**  
* 功能: 提示信息监听器的提供接口<br>
*/
public interface INotifyMsgProvider {
	/**
	 * 功能：添加提示信息发生变化的监听器<br>
	 * @param listener 提示信息发生变化的监听器
	 */
	void addNotifyMsgListener(INotifyMsgChangeListener listener);

	/**
	 * 功能：移除提示信息发生变化的监听器<br>
	 * @param listener 提示信息发生变化的监听器
	 */
	void removeSelectionChangedListener(INotifyMsgChangeListener listener);

}
