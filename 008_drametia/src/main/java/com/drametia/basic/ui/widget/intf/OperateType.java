package com.drametia.basic.ui.widget.intf;

/**
 * 新增数据时的操作方式.
 */
public enum OperateType {
	/** 在末尾添加 */
	ADD,
	/** 在选中位置前插入 */
	INSERT,
	/** 替换选中项 */
	REPLACE,
	/** 添加为选中项的子项 */
	ADDSUB
}
