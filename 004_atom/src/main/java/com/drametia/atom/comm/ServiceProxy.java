/*
 * InvocationHandler that turns each call on a proxied service interface into one HTTP round trip.
 * It builds a new ServletService for servicePath on every call and sends the optional
 * "serviceName.method" string followed by the arguments. An InvokeError reply is turned into
 * RemoteBusinessException or CommException.
 */
package com.drametia.atom.comm;

import com.drametia.atom.comm.inf.IService;
import com.drametia.atom.comm.util.ServiceListenerTable;
import com.drametia.atom.service.inf.InvokeError;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

public class ServiceProxy implements InvocationHandler {

	private String serviceName;

	private String servicePath;

	/**
	 * A value of 1 puts the method name in slot 0 of the request, and 0 sends the arguments only;
	 * the single-argument constructor keeps 1.
	 */
	private int paramFix = 1;

	public ServiceProxy(String servicePath) {
		this.servicePath = servicePath;
	}

	public ServiceProxy(final String servicePath, final String serviceName,
			boolean sendMethodName) {
		super();
		this.serviceName = serviceName;
		this.servicePath = servicePath;
		this.paramFix = sendMethodName ? 1:0 ;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		IService service;
		try {
			service = new ServletService(servicePath);
		} catch (MalformedURLException e) {
			// 未设置服务器（地址无效）时按通讯失败处理
			String message = "未设置服务器地址，无法连接服务器。";
			ServiceListenerTable.noticeListeners(e.getClass(), message);
			throw new CommException(message);
		}
		Object result = null;
		// For example, serviceName "quota" and method find give "quota.find".
		String methodName = serviceName+"."+method.getName();
		result = service.getResponse(getSerials(methodName,args));
		if(result instanceof InvokeError) {
		   InvokeError ie = (InvokeError)result;
		   
		   // indexOf > 0 needs the text after the first character, as in a qualified class name;
		   // any other error class is treated as a communication failure and reported to
		   // listeners.
		   if(ie.getClassName().indexOf("BusinessException")>0) {
			   throw new RemoteBusinessException(ie.getMessage());
		   }else {
			   ServiceListenerTable.noticeListeners(CommException.class, ie.getMessage());
			   throw new CommException(ie.getMessage());
		   }
			   
		}
		// Void methods always return null, even if the server sent a value.
		if(result != null && void.class !=method.getReturnType()) {
			return result;		
		}
		return null;
	}

	private Serializable[] getSerials(String methodName, Object[] args) {
		int length = paramFix;
		if(args != null) {
			length = args.length+paramFix;
		} 
		Serializable[] ser = new Serializable[length];
		if(paramFix  == 1) {
			ser[0] = methodName;
		}
		for(int i = paramFix ; i<length;i++) {
			// With paramFix 1 and args [a, b] the array is [methodName, a, b]; with 0 it is [a,
			// b]. Null args give just the name, or an empty array. A non-Serializable argument
			// throws ClassCastException here.
			ser[i] = (Serializable)args[i-paramFix];
		}
		return ser;
	}	
}
