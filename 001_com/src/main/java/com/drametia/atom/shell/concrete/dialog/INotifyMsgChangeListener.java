package com.drametia.atom.shell.concrete.dialog;

/**  
* 功能: 提示信息发生变化的监听接口<br>
*/
public interface INotifyMsgChangeListener {
	/**
	 * 功能：提示信息发生变化的时候调用<br>
	 * @param msg 提示信息
	 */
	void msgChange(String msg);

}
