package com.drametia.basic.ui.util;

/**
 * 新增数据的操作方式。
 */
public enum OperationType {

	/** 追加 */
	ADD,

	/** 插入 */
	INSERT,

	/** 替换 */
	REPLACE,

	/** 关联 */
	LINK
}
