/*
 * Sends edits of chosen fields through undoable commands. defineOn returns a CommandBinder, which
 * records field-to-command-class bindings per row class in commandBinds. setFieldValue looks up
 * the binding, builds a fresh command with its no-argument constructor, initializes it with the
 * row, the field and the new value, and runs it through the command history. Fields without a
 * binding fall back to EasyDataViewer's direct write.
 */
package com.drametia.basic.ui.grid.dataviewer;

import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过命令写回值的简单数据显示器：字段可以绑定一个命令类（{@link IDataViewerCommand}），
 * 修改该字段时新建命令、初始化后交给命令历史执行，以便撤销、重做；没有绑定命令的字段直接按属性写回。
 * <pre>
 * viewer.defineOn(Listing.class).bind("code", ModifyCodeCommand.class);
 * </pre>
 */
public class EasyCommandDataViewer extends EasyDataViewer {

	/** 行对象的类 → 字段名 → 命令类 */
	private final Map<Class<?>, Map<String, Class<? extends IDataViewerCommand>>> commandBinds = new HashMap<Class<?>, Map<String, Class<? extends IDataViewerCommand>>>();

	/**
	 * 字段与命令的绑定器
	 */
	public class CommandBinder {

		private final Class<?> type;

		CommandBinder(Class<?> type) {
			this.type = type;
		}

		/**
		 * 把字段绑定到命令类
		 *
		 * @return 本绑定器，可连续绑定
		 */
		public CommandBinder bind(String fieldName, Class<? extends IDataViewerCommand> commandClass) {
			Map<String, Class<? extends IDataViewerCommand>> binds = commandBinds.get(type);
			if (binds == null) {
				binds = new HashMap<String, Class<? extends IDataViewerCommand>>();
				commandBinds.put(type, binds);
			}
			binds.put(fieldName, commandClass);
			return this;
		}
	}

	/**
	 * 为某类行对象定义字段的命令绑定
	 */
	public CommandBinder defineOn(Class<?> type) {
		return new CommandBinder(type);
	}

	/**
	 * @return 行对象的字段绑定的命令类，没有为 null
	 */
	public Class<? extends IDataViewerCommand> getBindCommand(Object obj, String fieldName) {
		if (obj == null || fieldName == null) {
			return null;
		}
		// Exact class bindings are searched first, from the row's class up through its
		// superclasses, so a binding on a subclass hides one on its parent.
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			Map<String, Class<? extends IDataViewerCommand>> binds = commandBinds.get(c);
			if (binds != null && binds.containsKey(fieldName)) {
				return binds.get(fieldName);
			}
		}
		// Only interface bindings can still match at this point. If several match, the first in
		// HashMap iteration order wins.
		for (Map.Entry<Class<?>, Map<String, Class<? extends IDataViewerCommand>>> e : commandBinds.entrySet()) {
			if (e.getKey().isInstance(obj) && e.getValue().containsKey(fieldName)) {
				return e.getValue().get(fieldName);
			}
		}
		return null;
	}

	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		Class<? extends IDataViewerCommand> commandClass = getBindCommand(obj, fieldName);
		if (commandClass == null) {
			return super.setFieldValue(obj, fieldName, value);
		}
		Object old = getFieldEditValue(obj, fieldName);
		// Values that are equal, or that have the same text such as 5 and "5", count as unchanged,
		// so no command is created.
		if (old == null ? value == null : old.equals(value) || String.valueOf(old).equals(String.valueOf(value))) {
			return RefreshType.NONE;
		}
		IDataViewerCommand command;
		try {
			command = commandClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("不能创建命令 " + commandClass.getName(), e);
		}
		command.initialize(obj, fieldName, value);
		if (!(command instanceof ICommand)) {
			throw new IllegalStateException(commandClass.getName() + " 不是命令");
		}
		Result result = execute((ICommand) command);
		// A null result is treated as success and also triggers a full table refresh; a failed
		// command refreshes nothing.
		return result == null || result.success() ? RefreshType.TABLE : RefreshType.NONE;
	}
}
