package com.drametia.atom.comm.util;

/**
 * 连接异常通知接口
 * 
 */
public interface ICommExceptionListener {

	/**
	 * 接口执行体
	 * 
	 * @param type
	 * @param text
	 * @return 是否继续通知后续监听器
	 */
	boolean action(Class<?> type, String text);
}
