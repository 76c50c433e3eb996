package com.drametia.atom.comm.inf;

import java.io.IOException;
import java.io.Serializable;

/**
 * 服务调用接口：发送一组可序列化的参数，取回服务端的结果对象。
 */
public interface IService {

	/**
	 * 发送请求并读取结果
	 * 
	 * @param objs 依次写出的请求对象
	 * @return 服务端返回的对象
	 */
	Object getResponse(Serializable[] objs) throws IOException, ClassNotFoundException;
}
