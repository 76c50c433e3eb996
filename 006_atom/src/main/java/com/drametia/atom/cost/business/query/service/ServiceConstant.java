package com.drametia.atom.cost.business.query.service;

/**
 * <p>
 * 📘📒《ServiceConstant.java》📖📚 Service常量
 * </p>
 *
 */
public class ServiceConstant {
	/** 项目通知查询服务 */
	public static final String PROJECTNOTICE_SERVER_URL="workContentAction";
	
}
