package com.drametia.atom.core.util;

/**
 * 将行号显示的代价表达式转成代码显示时，针对不同的情况做不同的处理
 */
public interface ICodeExpressionHandle {
	
	/**
	 * 为费用项生成代码
	 * @param costItemName
	 */
	String genCode(String costItemName);
	
	/**
	 * 处理当前行号不存在的情况
	 * @param rowNo
	 */
	void handleRowNONotExit(int rowNo);

}
