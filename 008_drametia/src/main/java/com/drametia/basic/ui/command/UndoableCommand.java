/*
 * Base for commands that a MacroCommand can hold. It stores a progress tool, null until
 * setProgressTool is called, which ProgressMacroCommand overrides to pass the tool on to its
 * children.
 */
package com.drametia.basic.ui.command;

import com.drametia.support.progress.IProgressTool;

/**
 * 可撤销命令的基类。子类实现 {@link #execute()}、{@link #undo()} 与 {@link #getDescription()}；
 * 重做即再次执行 {@link #execute()}。命令一般交给 {@link CommandHistoryManager} 执行，以便进入撤销/重做历史。
 */
public abstract class UndoableCommand implements ICommand {

	/** 报告进度的工具，可为空 */
	private IProgressTool progressTool;

	@Override
	public abstract Result execute();

	@Override
	public abstract Result undo();

	@Override
	public abstract String getDescription();

	public IProgressTool getProgressTool() {
		return progressTool;
	}

	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

	@Override
	public String toString() {
		// This may return null when the subclass gives no description.
		return getDescription();
	}
}
