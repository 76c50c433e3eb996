/*
 * Makes an undoable rename of a CostItem. initialize stores the target and the new value and takes
 * a memento of the named field before any change. execute writes the trimmed text of the value as
 * the name, and undo restores the memento through MementoUtil.restore. The rename applies only to
 * CostItem targets, while the memento covers whatever field name initialize received.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;

/***
 * 修改名称的撤销/撤回命令
 * 
 */
public class ModifyNameCommand extends UndoableCommand implements IDataViewerCommand {
	/**
	 * 修改的目标对象
	 */
	private Object object;
	/***
	 * 修改的值,统一为Object类型
	 */
	private Object value;
	/**
	 * 备份信息
	 */
	private MementoUtil.DynamicMemento memento;
	/***
	 * 操作描述
	 */
	private String description;

	/**
	 * @param obj
	 *            修改的目标对象
	 * @param fieldName
	 *            需要修改的字段
	 * @param value
	 *            修改 后的新值
	 */
	public void initialize(Object obj, String fieldName, Object value) {
		this.object = obj;
		this.value = value;
		backup(obj,fieldName);
	}

	private void backup(Object obj, String fieldName) {
		memento = MementoUtil.memento(this.object,CollectionUtil.createList(new String[]{fieldName}));
	}

	@Override
	public Result execute() {
		setname(object, value);
		return Result.ok();
	}

	private void setname(Object object, Object value) {
		// String.valueOf turns a null value into the text "null", and surrounding spaces are
		// trimmed, so " A " becomes "A".
		String name = String.valueOf(value).trim();
		// Objects of any other type are left unchanged, and execute still reports success.
		if (object instanceof CostItem) {
			((CostItem) object).setName(name);
		}
	}

	@Override
	public Result undo() {
		// Undo fails while memento is null, as it is before initialize has run.
		if (memento == null) {
			return Result.fail("备份为空，撤销修改名称失败");
		}
		MementoUtil.restore(object, memento);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return description;
	}

}
