/*
 * Makes an undoable change to one named field on any object, using reflective helpers. initialize
 * records the target, the field name and the new value, then takes a memento of that single field
 * before anything changes. execute sets the field through ClassUtil.setValue, and undo restores
 * the memento through MementoUtil.restore.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;

/***
 * 修改成本项信息,对修改的字段进行备份/恢复
 * 
 */
public class ModifyCostPropertyCommand extends UndoableCommand implements IDataViewerCommand {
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
	private String fileldName;

	public void initialize(Object obj, String fieldName, Object value) {
		this.object = obj;
		this.value = value;
		this.fileldName=fieldName;
		backup(obj,fieldName);
	}
	
	/***
	 * 获取目标对象中需要修改的字段备份
	 * @param obj
	 * @param fieldName
	 */
	private void backup(Object obj, String fieldName) {
	   // The memento covers only the one field, passed as a one-element list, so restoring it
	   // touches no other field.
	   this.memento = MementoUtil.memento(this.object,CollectionUtil.createList(new String[]{fieldName}));
	}

	@Override
	public Result execute() {
		ClassUtil.setValue(object, fileldName, value);
		return Result.ok();
	}

	@Override
	public Result undo() {
		// Undo reports failure while memento is null, which is the case before initialize has run.
		if (this.memento == null) {
			return Result.fail("备份为空，撤销修改名称失败");
		}
		MementoUtil.restore(this.object, memento);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
