/*
 * Builds a fresh priority list of services on each call. Inside OSGi it asks the bundle context
 * for all ISMCallback registrations and reads each one's ranking; outside OSGi it uses
 * ServiceLoader with this class's loader. The OSGi branch returns even when nothing is registered,
 * so ServiceLoader entries are used only when the bundle or its context is absent.
 */
package com.drametia.support.sharememeory.service;

import java.util.Collection;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import com.drametia.support.sharememeory.ISMCallback;

/**
 * 收集共享内存服务：OSGi 服务注册表中以 {@link ISMCallback} 注册的服务（按服务排序属性的优先级），
 * 不在 OSGi 中运行时为 {@link ServiceLoader} 登记的实现（优先级 0）。
 */
public class SMServiceFactory {

	private SMServiceFactory() {
	}

	/**
	 * 当前可用的共享内存服务。
	 */
	public static SMServicePriorityList getSMServices() {
		SMServicePriorityList list = new SMServicePriorityList();
		Bundle bundle = FrameworkUtil.getBundle(SMServiceFactory.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context != null) {
			try {
				Collection<ServiceReference<ISMCallback>> references = context.getServiceReferences(ISMCallback.class, null);
				for (ServiceReference<ISMCallback> reference : references) {
					ISMCallback service = context.getService(reference);
					if (service != null) {
						Object ranking = reference.getProperty(Constants.SERVICE_RANKING);
						// A missing or non-Integer ranking counts as 0, the same priority
						// ServiceLoader entries get.
						list.add(service, ranking instanceof Integer ? (Integer) ranking : 0);
					}
				}
			} catch (InvalidSyntaxException e) {
				throw new IllegalStateException(e);
			}
			return list;
		}
		for (ISMCallback service : ServiceLoader.load(ISMCallback.class, SMServiceFactory.class.getClassLoader())) {
			list.add(service, 0);
		}
		return list;
	}
}
