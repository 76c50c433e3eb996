package com.drametia.mole.bid.helper;

/**
 * 工程特征项的编辑方式，对应特征项 widgetType 的第一项（如 "SINGLE_OPTION,TEXT" 为 SINGLE_OPTION）
 */
public enum TZXMtype {
	/** 文本 */
	TEXT,
	/** 数值（可输入表达式） */
	DIGIT,
	/** 单选 */
	SINGLE_OPTION,
	/** 多选 */
	MULTI_OPTION,
	/** 树形单选 */
	TREE_SINGLE_OPTION,
	/** 年月日 */
	LONG_DATE,
	/** 年月 */
	SHORT_DATE,
	/** 弹出树选择 */
	POP_TREE
}
