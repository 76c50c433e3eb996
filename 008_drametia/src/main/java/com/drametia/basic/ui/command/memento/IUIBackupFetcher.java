package com.drametia.basic.ui.command.memento;

/**
 * 给出命令执行时负责备份界面的控件。注册在 {@link com.drametia.basic.ui.command.CommandHistoryManager} 中，
 * 每次执行命令前取一次，控件可以随当前页面而变。
 */
public interface IUIBackupFetcher {

	/**
	 * @return 负责备份界面的控件，没有时为 null
	 */
	IUIBackup getBackupHandler();
}
