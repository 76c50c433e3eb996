/*
 * Groups commands into one undoable step that the history stores as a single entry. Children run
 * in the order they were added and are undone in reverse. A child failure during execute rolls
 * back the children already run.
 */
package com.drametia.basic.ui.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 宏命令：把若干命令作为一个命令执行、撤销。
 * <p>
 * 按加入的顺序执行，按相反的顺序撤销。某个子命令执行失败时，已执行的子命令按相反顺序撤销，
 * 宏命令返回该失败结果，因此宏命令要么全部生效，要么全不生效。
 */
public class MacroCommand extends UndoableCommand {

	/** 子命令 */
	protected List<UndoableCommand> commands = new ArrayList<UndoableCommand>();

	/** 描述 */
	private String description;

	/**
	 * @param description 宏命令的描述
	 */
	public MacroCommand(String description) {
		this.description = description;
	}

	/**
	 * 加入子命令（空引用被忽略）
	 * 
	 * @param cmds 子命令
	 */
	public void addCommands(UndoableCommand... cmds) {
		// A null array is ignored; null entries inside it are skipped by the list variant.
		if (cmds == null) {
			return;
		}
		addCommands(Arrays.asList(cmds));
	}

	/**
	 * 加入子命令（空引用被忽略）
	 * 
	 * @param cmds 子命令
	 */
	public void addCommands(List<? extends UndoableCommand> cmds) {
		if (cmds == null) {
			return;
		}
		for (UndoableCommand cmd : cmds) {
			if (cmd != null) {
				commands.add(cmd);
			}
		}
	}

	/**
	 * @return 子命令个数
	 */
	public int size() {
		return commands.size();
	}

	@Override
	public Result execute() {
		for (int i = 0; i < commands.size(); i++) {
			Result result = commands.get(i).execute();
			// A child returning null counts as successful.
			if (result != null && !result.success()) {
				// 撤销已执行的子命令
				for (int j = i - 1; j >= 0; j--) {
					// The results of the rollback are ignored; the macro returns the failure of
					// child i.
					commands.get(j).undo();
				}
				return result;
			}
		}
		return Result.ok();
	}

	@Override
	public Result undo() {
		Result failed = null;
		// Undo goes on through every child even after a failure. It returns the first failure met
		// going backward; for example, if children 3 and 1 fail, child 3's result is returned.
		for (int i = commands.size() - 1; i >= 0; i--) {
			Result result = commands.get(i).undo();
			if (result != null && !result.success() && failed == null) {
				failed = result;
			}
		}
		return failed == null ? Result.ok() : failed;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
