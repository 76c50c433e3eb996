/*
 * Makes a macro count as an IProgressCommand, so the history's undo and redo run it in a progress
 * dialog and give it a fresh tool, which it passes on to every child. Task names reuse the
 * description, and the work counts stay 0 until set.
 */
package com.drametia.basic.ui.command;

import com.drametia.support.progress.IProgressTool;

/**
 * 报告进度的宏命令。撤销、重做时 {@link CommandHistoryManager} 在进度对话框中执行它，
 * 并把新的进度工具交给所有报告进度的子命令。工作量由调用者设定。
 */
public class ProgressMacroCommand extends MacroCommand implements IProgressCommand {

	/** 重做的工作量 */
	private int redoWorkCount;

	/** 撤销的工作量 */
	private int undoWorkCount;

	/**
	 * @param description  描述
	 * @param progressTool 首次执行时报告进度的工具
	 */
	public ProgressMacroCommand(String description, IProgressTool progressTool) {
		super(description);
		// The superclass method is called directly; at construction there are no children, so only
		// the macro's own tool is set. Children added later get a tool only from a later
		// setProgressTool call.
		super.setProgressTool(progressTool);
	}

	@Override
	public void setProgressTool(IProgressTool progressTool) {
		super.setProgressTool(progressTool);
		for (UndoableCommand command : commands) {
			if (command instanceof IProgressCommand) {
				((IProgressCommand) command).setProgressTool(progressTool);
			} else {
				command.setProgressTool(progressTool);
			}
		}
	}

	@Override
	public String getRedoTaskName() {
		return getDescription();
	}

	@Override
	public int getRedoWorkCount() {
		// With the default 0, the history's run starts the monitor in indeterminate mode.
		return redoWorkCount;
	}

	public void setRedoWorkCount(int redoWorkCount) {
		this.redoWorkCount = redoWorkCount;
	}

	@Override
	public String getUndoTaskName() {
		return getDescription();
	}

	@Override
	public int getUndoWorkCount() {
		return undoWorkCount;
	}

	public void setUndoWorkCount(int undoWorkCount) {
		this.undoWorkCount = undoWorkCount;
	}
}
