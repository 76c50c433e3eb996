/*
 * Makes an undoable edit to one text property of a Caption, chosen by the property name passed to
 * initialize. initialize stores the caption, the property name and the new value, and reads the
 * current value into origValue. execute writes the new value through doModifyCaptionProp, and undo
 * writes origValue back the same way. getDescription builds its label from both values, so
 * initialize must run before execute, undo or getDescription.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.basic.ui.command.IDataViewerCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

/**
 * 修改标题的命令类
 */
public class ModifyCaptionPropCommand extends UndoableCommand implements IDataViewerCommand {
	private String origValue;
	private String changedValue;
	private String prop;
	private Caption caption;

	// 备份
	private void backup(Caption caption) {
		if ("code".equals(prop)) {
			origValue = caption.getCode();
		} else if ("name".equals(prop)) {
			origValue = caption.getName();
		} else if ("qty".equals(prop)) {
			origValue = String.valueOf(caption.getQty());
		} else if ("calcUnit".equals(prop)) {
			// A null unit is stored as an empty string, so undo writes "" back rather than null.
			origValue = String.valueOf(caption.getCalcUnit()==null?"":caption.getCalcUnit());
		}
	}

	@Override
	public Result execute() {
		// If initialize supplied no caption, both execute and undo return a failure message and
		// change nothing.
		if (caption == null) {
			return Result.fail("标题不存在，修改失败！");
		}

		doModifyCaptionProp(changedValue);

		return Result.ok();
	}

	@Override
	public Result undo() {
		if (caption == null) {
			return Result.fail("标题不存在，修改失败！");
		}

		doModifyCaptionProp(origValue);

		return Result.ok();
	}

	/**
	 * Only code, name and calcUnit are written; any other property name leaves the caption as it
	 * is.
	 */
	private void doModifyCaptionProp(String newValue) {
		if ("code".equals(prop)) {
			caption.setCode(newValue);
		} else if ("name".equals(prop)) {
			caption.setName(newValue);
		} else if ("calcUnit".equals(prop)) {
			caption.setCalcUnit(newValue);
		}
	}

	@Override
	public String getDescription() {
		String description = "修改标题";

		if ("code".equals(prop)) {
			description += "编码";
		} else if ("name".equals(prop)) {
			description += "名称";
		} else if ("qty".equals(prop)) {
			description += "工程量";
		} else if ("calcUnit".equals(prop)) {
			description += "单位";
		}

		// For example, prop "name" with origValue "A" and changedValue "B" gives 修改标题名称【A】→【B】.
		description += "【" + origValue + "】→【" + changedValue + "】";
		return description;
	}

	public void initialize(Object obj, String fieldName, Object value) {
		this.caption = (Caption) obj;
		prop = fieldName;
		changedValue = (String) value;
		// The backup runs here, before any execute, so origValue holds the value from before the
		// change.
		backup((Caption) obj);
	}

}
