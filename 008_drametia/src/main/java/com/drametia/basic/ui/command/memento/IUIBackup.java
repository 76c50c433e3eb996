package com.drametia.basic.ui.command.memento;

/**
 * 能备份自身界面状态的控件。
 */
public interface IUIBackup {

	/**
	 * @return 当前界面状态的备份
	 */
	IUIMemento backup();
}
