package com.drametia.basic.ui.command;

/**
 * 命令：执行、撤销，并给出用于撤销/重做提示的描述。
 */
public interface ICommand {

	/**
	 * 执行（重做时再次调用）
	 * 
	 * @return 执行结果
	 */
	Result execute();

	/**
	 * 撤销 {@link #execute()} 所做的修改
	 * 
	 * @return 撤销结果
	 */
	Result undo();

	/**
	 * @return 命令描述，显示在撤销/重做按钮的提示上
	 */
	String getDescription();
}
