/*
 * Keeps a single static flag for a running file operation, set only by constructing an instance.
 */
package com.drametia.mole.molemanager.util;

/**
 * 文件管理器的单次操作标记：文件管理器同一时间只进行一个工程文件操作（导入、新建等）。
 * 创建本对象即记下操作状态；导入失败关闭工程后以 true 创建，表示该次操作已结束、可以进行下一次操作。
 */
public class FileMgrOperateSingle {

	/** 是否有文件操作在进行 */
	private static volatile boolean operating;

	/**
	 * @param finished true 表示当前操作已结束；false 表示开始一次操作
	 */
	public FileMgrOperateSingle(boolean finished) {
		// A finished value of true clears the flag and false sets it; the latest construction
		// wins.
		operating = !finished;
	}
}
