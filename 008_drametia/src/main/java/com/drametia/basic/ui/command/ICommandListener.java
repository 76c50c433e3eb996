package com.drametia.basic.ui.command;

/**
 * 命令历史的监听者：命令执行、撤销、重做之后与历史清空时得到通知。
 * 通知可能来自非界面线程。
 */
public interface ICommandListener {

	/**
	 * @param object 执行的命令
	 * @param result 执行结果
	 */
	void notifyExecute(Object object, Result result);

	/**
	 * @param object 撤销的命令
	 * @param result 撤销结果
	 */
	void notifyUndo(Object object, Result result);

	/**
	 * @param object 重做的命令
	 * @param result 重做结果
	 */
	void notifyRedo(Object object, Result result);

	/**
	 * 历史被清空
	 */
	void notifyClear();
}
