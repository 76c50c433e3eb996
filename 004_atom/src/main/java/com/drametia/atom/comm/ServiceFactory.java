/*
 * Static registry that hands out service implementations by interface. createService looks first
 * in a per-type cache, then in the ServicePriorityList of registered local implementations, and
 * only then asks the current IServiceStrategy (remote by default) to build one; whatever it finds
 * is cached. Every registration or removal drops that type's cache entry, and setProperties drops
 * the whole cache, so the next lookup resolves again.
 */
package com.drametia.atom.comm;

import com.drametia.atom.comm.annotation.HCommService;
import com.drametia.atom.comm.inf.IServiceStrategy;
import com.drametia.atom.comm.strategy.RemoteServiceStrategy;
import com.drametia.atom.comm.util.ICommExceptionListener;
import com.drametia.atom.comm.util.ServiceListenerTable;
import com.drametia.support.sharememeory.ISMCallback;
import com.drametia.support.sharememeory.service.SMServiceFactory;
import com.drametia.support.sharememeory.service.SMServicePriorityList;
import com.drametia.support.tools.CollectionUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class ServiceFactory {

	private static IServiceStrategy serviceStrategy = new RemoteServiceStrategy();

	private static final int DEF_PRIORITY = 10;

	/**
	 * Holds every registration, local and shared-memory; lookups take the highest-ranked entry for
	 * a type.
	 */
	private static final ServicePriorityList serviceList = new ServicePriorityList();

	// 为了性能, 缓存类型里的转换器
	private static transient Map<Class<?>, Object> cacheMap = Collections.synchronizedMap(new WeakHashMap<Class<?>, Object>());

	@SuppressWarnings("unchecked")
	public static <T> T createService(Class<T> type, String serviceName)
	{
		// The cache is keyed by type alone, so serviceName only affects the first build; a later
		// call with another name gets the same cached object.
		T cachedConverter = (T) cacheMap.get(type);
		if (cachedConverter != null) {
			return cachedConverter;
		}
		Object serviceImpl = serviceList.getServiceImpl(type);
		if (serviceImpl != null) {
			cacheMap.put(type, serviceImpl);
			return (T) serviceImpl;
		}

		// Reached only when no local registration exists for the type.
		T service = buildService(type, serviceName);
		cacheMap.put(type, service);

		return service;
	}

	public static <T> T createService(Class<T> type)
	{		
		return createService(type, "");
	}

	private static <T> T buildService(Class<T> type, String serviceName)
	{		
		return serviceStrategy.buildService(type,serviceName);
	}

	public static void setProperties(Properties props) {
		// The cache is cleared first so services built with the old properties are rebuilt on the
		// next lookup.
		cacheMap.clear();
		serviceStrategy.setProperties(props);

	}

	public static void setServiceStrategy(IServiceStrategy strategy) {
		// Replacing a strategy with another of the same class is ignored, so the existing instance
		// and its properties are kept.
		if (serviceStrategy != null && strategy != null) {
			if(serviceStrategy.getClass().equals(strategy.getClass())) {
				return;
			}
		}		
		serviceStrategy = strategy;
	}

	public static <T> void registerService(Class<T> type, T service) {
		registerService(type, service, DEF_PRIORITY);
	}

	public static <T> void registerService(Class<T> type, T service, int priority) {
		// Adding never replaces an older entry; the new one wins only by higher priority, or at
		// equal priority by being newer.
		serviceList.add(type, service, priority);
		clearChche(type);
	}
	public static <T> void unRegisterService(Class<T> type) {
		// Removes only the top-ranked entry; an older or lower-priority registration of the same
		// type becomes the answer again.
		serviceList.remove(type);
		clearChche(type);
	}
	public static void addListener(ICommExceptionListener listener) {
		ServiceListenerTable.addListener(listener);
		
	}
	private static <T> void clearChche(Class<T> type) {
		cacheMap.remove(type);
	}
	public static void addSMServices() {
		SMServicePriorityList smServices = SMServiceFactory.getSMServices();
		List<ISMCallback> services = smServices.getServices();
		if(CollectionUtil.isEmpty(services)) {
			return;
		}
		for (ISMCallback ismCallback : services) {
			// getAnnotation also finds an HCommService declared on a superclass, since the
			// annotation is @Inherited.
			HCommService annotation = ismCallback.getClass().getAnnotation(HCommService.class);
			if(annotation == null) {
				continue;
			}
			// getInterfaces lists only the interfaces the callback's own class declares, not those
			// of its superclasses; each one except ISMCallback is registered with the same
			// callback object.
			Class<?>[] interfaces = ismCallback.getClass().getInterfaces();
			Arrays.stream(interfaces).filter(c->c != ISMCallback.class).forEach(c->{
				serviceList.add(c, ismCallback, annotation.priority());
				clearChche(c);
			});
		}
	}	
}
