/*
 * Singleton that writes operation logs to the local log through HyLogUtil, but only while the
 * system property is true; otherwise every call returns at once.
 */
package com.drametia.logservice;

import java.util.Map;
import java.util.TreeMap;

import com.drametia.support.log.HyLogUtil;

/**
 * 操作日志服务。
 * <p>
 * 只在系统属性 {@value #ENABLE_PROPERTY} 为 true 时启用；启用时操作日志写入本地日志（{@link HyLogUtil}），
 * 不发往远程日志服务（本程序没有远程日志服务的客户端与地址）。
 */
public class AliLogService {

	/** 启用操作日志的系统属性 */
	public static final String ENABLE_PROPERTY = "drametia.oplog.enabled";

	private static final AliLogService INSTANCE = new AliLogService();

	private AliLogService() {
	}

	/**
	 * 是否启用操作日志。
	 */
	public static boolean isEnable() {
		// Boolean.getBoolean reads the property on each call, so a change at run time applies to
		// the next log call; a missing property counts as false.
		return Boolean.getBoolean(ENABLE_PROPERTY);
	}

	public static AliLogService getLogInstance() {
		return INSTANCE;
	}

	/**
	 * 记一条操作日志。
	 * @param operation 操作名，如 "AddQuota"
	 * @param params 操作的参数
	 */
	public void addOpLog(String operation, Map<String, String> params) {
		if (!isEnable()) {
			return;
		}
		// Copying into a TreeMap orders the parameters by key, so the same parameters always print
		// the same way; null parameters print as "{}".
		Map<String, String> sorted = params == null ? new TreeMap<String, String>() : new TreeMap<String, String>(params);
		HyLogUtil.logInfo(AliLogService.class, operation + " " + sorted);
	}
}
