/*
 * Enables or disables fixed groups of shell actions through ActionInternalUtil, and keeps a
 * per-instance list of action ids.
 */
package com.drametia.mole.project.ui.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.drametia.basic.ui.workbench.ActionInternalUtil;

/**
 * 一组菜单/工具栏动作（按动作标识）的启用操作；另有工程保存、关闭动作的统一启用
 */
public class ActionOperation {

	/** 工程保存的动作 */
	private static final String[] SAVE_ACTIONS = { "com.drametia.atom.shell.saveAction",
			"com.drametia.atom.shell.savetoolbarAction", "com.drametia.atom.shell.saveas",
			"com.drametia.atom.shell.saveAsTempAction" };

	/** 工程关闭的动作 */
	private static final String[] CLOSE_ACTIONS = { "com.drametia.atom.shell.closeAction",
			"com.drametia.atom.shell.closetoolbarAction" };

	/**
	 * Ids gathered by set, kept in call order with duplicates included.
	 */
	private final List<String> actionIds = new ArrayList<String>();

	/**
	 * 设置要操作的动作（追加）
	 */
	public void set(String[] ids) {
		// A null array is ignored; otherwise the ids are appended to any already set.
		if (ids == null) {
			return;
		}
		Collections.addAll(actionIds, ids);
	}

	/**
	 * 清空要操作的动作
	 */
	public void clear() {
		actionIds.clear();
	}

	/**
	 * 启用或禁用工程保存的动作
	 */
	public static void setSaveAction(boolean enable) {
		// This method is static: it works on the fixed id array and never on the instance list.
		ActionInternalUtil.setActionEnable(enable, SAVE_ACTIONS);
	}

	/**
	 * 启用或禁用工程关闭的动作
	 */
	public static void setCloseAction(boolean enable) {
		ActionInternalUtil.setActionEnable(enable, CLOSE_ACTIONS);
	}
}
