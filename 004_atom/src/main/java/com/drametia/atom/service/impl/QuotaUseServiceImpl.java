/*
 * Local quota-usage service that refuses to initialize and ignores usage notices, so quota limits
 * come from whichever other service is registered.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IQuotaUseService;

/**
 * 定额使用额度服务的本地实现：额度由服务器判定，本地没有额度可查。
 * init 抛出 UnsupportedOperationException，调用方（QuotaHelper）据此不再使用本服务，额度不作限制。
 * 以低于默认的优先级注册：外壳注册的额度服务在时优先使用它。
 */
public class QuotaUseServiceImpl implements IQuotaUseService {
	public static final int PRIORITY = 0;

	public void init() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Does nothing; there is no local usage to record.
	 */
	public void notifyQuotaUsage(int leftHour, int totalHour) {
	}
}
