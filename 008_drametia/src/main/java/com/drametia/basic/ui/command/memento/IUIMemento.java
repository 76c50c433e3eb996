package com.drametia.basic.ui.command.memento;

/**
 * 界面状态的备份（选中行、焦点、页签等），撤销时用来恢复界面。
 */
public interface IUIMemento {

	/**
	 * 把界面恢复到备份时的状态
	 */
	void restore();
}
