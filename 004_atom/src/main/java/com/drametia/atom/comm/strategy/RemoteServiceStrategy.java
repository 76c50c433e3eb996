/*
 * Builds a dynamic proxy for a service interface whose calls go through ServiceProxy to a URL made
 * of the configured server path plus an action entry. ILoginService goes to the login action and
 * keeps the caller's method name. Any other interface goes to the shared service action, with its
 * fully qualified name as the method name.
 */
package com.drametia.atom.comm.strategy;

import com.drametia.atom.comm.ServiceProxy;
import com.drametia.atom.comm.inf.IServiceStrategy;
import com.drametia.atom.comm.util.PathDealer;
import com.drametia.atom.service.inf.ILoginService;

import java.lang.reflect.Proxy;
import java.util.Properties;

/**
 * 远程服务
 * 
 */
public class RemoteServiceStrategy implements IServiceStrategy {

	/**
	 * Static, so setProperties on any instance changes the server path for all of them; the path
	 * stays null until setProperties runs.
	 */
	private static PathDealer pd = new PathDealer();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drametia.atom.comm.inf.IServiceStrategy#buildService(java.lang.
	 * Class, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public <T> T buildService(Class<T> type, String methodName) {
		String serviceEntry = "";
		boolean isLoginFunc = (type == ILoginService.class);
		if (isLoginFunc) {
			serviceEntry = "loginAction.action";
		} else {
			serviceEntry = "service/rcpServiceAction.action";
			methodName = type.getName();
		}

		String serverPath = new StringBuilder(String.valueOf(pd.getServerPath())).append(serviceEntry).toString();
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new ServiceProxy(serverPath, methodName, !isLoginFunc));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drametia.atom.comm.inf.IServiceStrategy#setProperties(java.util.
	 * Properties)
	 */
	public void setProperties(Properties props) {
		pd.setProperties(props);
	}

}
