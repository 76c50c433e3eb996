package com.drametia.atom.cost.extend.clipboard;

/**
 * 剪贴板模式
 */
public enum ClipBoardMode {
	/**
	 * SYSTEM: 系统剪贴板 LOCAL：本地剪贴板
	 * */
	SYSTEM, LOCAL;
}
