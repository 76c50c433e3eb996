package com.drametia.atom.comm.inf;

import java.util.Properties;

/**
 * 服务策略接口
 * 
 */
public interface IServiceStrategy {

	/**
	 * 创建服务对象
	 * 
	 * @return
	 */
    	<T extends Object> T buildService(Class<T> type,String methodName);
	
	/**
	 * 设置参数
	 * 
	 * @param props
	 */
	void setProperties(Properties props);
}
