package com.drametia.atom.service.inf;

import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/**
 * Implementations must supply all IEnterpriseQuotaService methods as well as this listing-code
 * query.
 */
public interface IEnterpriseListingQuotaService extends IEnterpriseQuotaService{
    /**
     * @功能 获取该项目该清单项中的所有已设定定额
     * @param prjUUID 项目UUID
     * @param listingCode 清单编码
     * @param requestPage 
     * @return
     */
    IResponseDataNPage queryListByListingCode(String prjUUID,
            String listingCode, IRequestPage requestPage);
}
