/*
 * Holds only the two window titles; the private constructor keeps the class from being
 * instantiated.
 */
package com.drametia.mole.molemanager.create.dialog;

/**
 * 新建工程向导的窗口标题：文件管理器据此找出已打开的新建工程、新建模板工程窗口。
 */
public class NewProjectWizard {

	/** 新建工程窗口标题 */
	public static final String newTitle = "新建工程";

	/** 新建模板工程窗口标题 */
	public static final String newTempTitle = "新建模板工程";

	private NewProjectWizard() {
	}
}
