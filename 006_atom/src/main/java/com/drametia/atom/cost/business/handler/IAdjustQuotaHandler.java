package com.drametia.atom.cost.business.handler;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;

/**
 * 定额内容调整接口
 */
public interface IAdjustQuotaHandler {

	/**
	 * 调定额内容
	 *
	 * @param targetQuota 目标定额
	 * @param fromQuota 源定额
	 * @param fileType 文件类型
	 * @throws BusinessException 
	 */
	void handle(Quota targetQuota, QuotaAdjust fromQuota, String fileType) throws BusinessException;
	
	/**
	 * Returns another handler for the same adjustment; how much state the copy shares is left to
	 * each implementation.
	 */
	IAdjustQuotaHandler copy();
}
