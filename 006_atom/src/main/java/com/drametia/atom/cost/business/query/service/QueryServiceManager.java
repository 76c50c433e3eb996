package com.drametia.atom.cost.business.query.service;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;

/**
 * <p>
 * 📘📒《query service manager》📖📚 queryServiceManager
 * </p>
 *
 */
public class QueryServiceManager {

	/**
	 * Defaults to a ServerQuery built at class load. installQueryService replaces it, and
	 * installing null makes getQueryService throw BusinessException.
	 */
	private static IQueryService queryService = new ServerQuery();

	/**
	 * installQueryService
	 * @param qs
	 */
	public static void installQueryService(IQueryService qs) {
		queryService = qs;
	}

	/**
	 * getQueryService
	 * @return
	 * @throws BusinessException
	 */
	public static IQueryService getQueryService() throws BusinessException {
		if (queryService == null)
			throw new BusinessException("查询服务未设置！"); //$NON-NLS-1$
		return queryService;
	}

}
