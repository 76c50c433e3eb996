/*
 * Sends this container's data edits through the shared CommandHistoryManager so that they can be
 * undone and redone. The container holds an action group for its toolbar and menus, and disposes
 * of it when the widget is disposed. The execute methods only delegate to the manager, so the
 * history they use is the active project's history, not one tied to this container.
 */
package com.drametia.basic.ui.command;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

import com.drametia.basic.ui.action.HActionGrp;
import com.drametia.basic.ui.widget.HComposite;

/**
 * 通过命令修改数据的界面容器：修改经 {@link CommandHistoryManager} 执行，进入撤销/重做历史。
 */
public class CommandComposite extends HComposite {

	/** 本界面工具栏、菜单的动作组，用来创建动作的贡献项 */
	protected HActionGrp actGrp = new HActionGrp();

	public CommandComposite(Composite parent, int style) {
		super(parent, style);
		addDisposeListener(e -> actGrp.dispose());
	}

	/**
	 * 执行命令并记入历史
	 * 
	 * @param command 命令
	 * @return 执行结果
	 */
	public Result execute(ICommand command) {
		return CommandHistoryManager.getInstance().execute(command);
	}

	/**
	 * 把若干命令作为一个命令执行并记入历史
	 * 
	 * @param description 描述
	 * @param commands    命令
	 * @return 执行结果
	 */
	public Result executeAsMacro(String description, UndoableCommand... commands) {
		return CommandHistoryManager.getInstance().executeAsMacro(description, commands);
	}

	/**
	 * 把若干命令作为一个命令执行并记入历史
	 * 
	 * @param description 描述
	 * @param commands    命令
	 * @return 执行结果
	 */
	public Result executeAsMacro(String description, List<UndoableCommand> commands) {
		return CommandHistoryManager.getInstance().executeAsMacro(description, commands);
	}
}
