/*
 * Fills the inherited explorer settings with the type name, default folder name and data type keys
 * for the project template directory.
 */
package com.drametia.atom.shell.project.template.util;

import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerParams;

public class TemplateParams extends WindowsExplorerParams {

	public TemplateParams() {
		/* 类型名字 */
		typeName = "工程模板目录";
		/* 默认目录名称 */
		directoryDefault = "工程模板";
		/* 默认数据类型名 */
		typeDefault = "PROJECT_TEMPLATE_DEFAULT";
		/* 完整数据类型名 */
		typeFullString = "PROJECT_TEMPLATE_STRING";
	}
}
