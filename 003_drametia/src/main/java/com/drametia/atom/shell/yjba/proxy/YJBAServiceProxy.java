/*
 * Acts as a dynamic-proxy handler in front of an IYJBAService, checking connection and login state
 * before passing each call to the wrapped service. A "login" call only requires a connection.
 * Calls named "isLogin" or "connect" go straight through, and every other call needs both a
 * connection and a login. A login call that returns normally stores its three arguments. Any
 * exception from the service marks the proxy disconnected and switches on automatic relogin, so
 * the next checked call reconnects and replays the stored credentials. Every failure reaches the
 * caller as a RemoteBusinessException.
 */
package com.drametia.atom.shell.yjba.proxy;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IYJBAService;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.Set;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * 业绩备案客户端代理类
 * 
 */
public class YJBAServiceProxy implements  InvocationHandler {

	private String userName;

	private String companyName;

	private String password;

	// 是否自动登录
	private boolean aotoRrelogin = false;

	//是否已经连接状态
	private boolean isConnect = false;

	// 被代理对象
	private IYJBAService service;

	/**
	 * Names exempt from both checks, so they can run before a connection or login exists.
	 */
	private Set<String> omiChkMethodNames = CollectionUtil.createSet(
			new String[] { "isLogin", "connect" });

	public YJBAServiceProxy(IYJBAService service) {
		this.service = service;
	}

	@Override
	public Object invoke(Object obj, Method method, Object[] args)
			throws Throwable {
		final String methodName = method.getName();
		if (StringUtil.sameStr(methodName, "login")) {
			// Login only needs a connection. Checking login first would make ensureLogin call
			// login, or throw, before the user's own login call runs.
			ensureConnect();
		} else {
			if (!omiChkMethodNames.contains(methodName)) {
				ensureConnect();
				ensureLogin();
			}
		} 
		try {
			// Calls go to the target directly, so the service calls made inside ensureConnect and
			// ensureLogin do not pass back through this handler.
			Object invoke = method.invoke(service, args);
			// Credentials are stored only after login returns without throwing, in the argument
			// order company, user, password.
			getLoginValue(method, args);
			return invoke;
		} catch (InvocationTargetException e) {
			Throwable exp = e.getTargetException();
			// Any failure, including a business error, forces a reconnect and a credential replay
			// on the next checked call.
			isConnect = false;
			aotoRrelogin = true;
			throw handle(exp);
		}
	}

	private void getLoginValue(Method method, Object[] args) {
		if (StringUtil.sameStr(method.getName(), "login")) {
			this.companyName = args[0] + "";
			this.userName = args[1] + "";
			this.password = args[2] + "";
		}
	}

	/**
	 * SocketTimeoutException is a subclass of IOException, so it must be tested first to get its
	 * own message. RemoteBusinessException passes through unchanged.
	 */
	private Throwable handle(Throwable exp) {

		if (exp instanceof SOAPFaultException) {
			return new RemoteBusinessException(exp.getLocalizedMessage());
		} else if (exp instanceof SocketTimeoutException) {
			return new RemoteBusinessException("连接超时，无法连接到业绩备案系统");
		} else if (exp instanceof IOException) {
			return new RemoteBusinessException("数据传输错误");
		} else if (exp instanceof RemoteBusinessException) {
			return exp;
		}
		return new RemoteBusinessException("与业绩备案系统通信过程中发生错误，操作失败");
			
	}

	/**
	 * 保证已经连接
	 */
	private void ensureConnect() {
		// Connects at most once until a failed call clears the flag.
		if (isConnect)
			return;
		try {
			service.connect();
			isConnect = true;
		} catch (WebServiceException e) {
			e.printStackTrace();
			// A failed connect logs out before the error is raised.
			service.logout();
			throw new RemoteBusinessException("无法连接到业绩备案系统。");
		}
	}

	private void ensureLogin() {
		// Without relogin mode, the service's own login state decides. In relogin mode the stored
		// credentials are replayed, and the flag stays on after a successful replay.
		if (false == aotoRrelogin) {
			if (service.isLogin()) {
				return;
			} else {
				throw new RemoteBusinessException("尚未登录业绩备案系统，请先登录。");
			}
		} else {
			try {
				service.login(this.companyName, this.userName, this.password);
			} catch (RemoteBusinessException e) {
				// A failed replay drops the stored credentials and leaves relogin mode, so later
				// calls ask the user to log in again.
				userName = null;
				companyName = null;
				password = null;
				service.logout();
				aotoRrelogin = false;
				throw e;
			}
		}
	}
}
