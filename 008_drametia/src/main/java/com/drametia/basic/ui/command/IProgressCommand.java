package com.drametia.basic.ui.command;

import com.drametia.support.progress.IProgressTool;

/**
 * 耗时的命令：撤销、重做时由 {@link CommandHistoryManager} 在进度对话框中执行，
 * 进度对话框按这里给出的任务名与工作量显示进度，并通过 {@link #setProgressTool(IProgressTool)} 交给命令。
 */
public interface IProgressCommand {

	/**
	 * @param progressTool 本次执行、撤销或重做时报告进度的工具
	 */
	void setProgressTool(IProgressTool progressTool);

	/**
	 * @return 重做时的任务名
	 */
	String getRedoTaskName();

	/**
	 * @return 重做的总工作量
	 */
	int getRedoWorkCount();

	/**
	 * @return 撤销时的任务名
	 */
	String getUndoTaskName();

	/**
	 * @return 撤销的总工作量
	 */
	int getUndoWorkCount();
}
