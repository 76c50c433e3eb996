package com.drametia.basic.ui.command;

/**
 * 由表格数据视图创建的修改命令：视图先以无参构造创建，再用被修改的对象、字段名与新值初始化。
 */
public interface IDataViewerCommand {

	/**
	 * @param obj       被修改的对象
	 * @param fieldName 字段名（可为以“.”分隔的属性路径）
	 * @param value     新值
	 */
	void initialize(Object obj, String fieldName, Object value);
}
