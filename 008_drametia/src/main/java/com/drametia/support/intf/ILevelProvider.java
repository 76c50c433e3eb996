package com.drametia.support.intf;

/**
 * 有层级的对象（如平铺表格中的行），顶层为 1。
 */
public interface ILevelProvider {

	/**
	 * 层级。
	 */
	int getLevel();
}
