/*
 * Sets a chapter's quantity expression through setQty and restores the earlier one on undo. The
 * earlier value is read in the constructor, so the command must be built before the chapter is
 * changed. Repeating execute and undo swaps between those two fixed strings.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

/**
 * 修改章节工程量表达式command
 */
public class QtyExpressionCaptionCommand extends UndoableCommand {
	
	/** 对应章节 */
	private Caption caption;
	
	/** 工程量表达式 */
	private String expression;
	
	/** 原工程量表达式 */
	private String oriExpression;
	
	public QtyExpressionCaptionCommand(Caption quota, String expression) {
		caption = quota;
		this.expression = expression;
		oriExpression = quota.getQtyExpr();
	}
	
	@Override
	public Result execute() {
		// 设置章节工程量表达式
		caption.setQty(expression);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		String objName = "章节";
		// Level 0 chapters are described with the division word; every other level uses the
		// chapter word.
		if(caption.getLevel() == 0) {
			objName = "分部";
		}
		return String.format("修改%s[%s]的工程量表达式为[%s]", objName, caption.getDispName(), expression);
	}
	
	@Override
	public Result undo() {
		// 还原章节工程量表达式
		caption.setQty(oriExpression);
		return Result.ok();
	}

}
