package com.drametia.atom.service.inf;

import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/**
 * @描述：材料类管理接口
 */
public interface IMatePriceService {
    /**
     * @功能：进行材料价格查询
     * 
     * @param prjUUID
     *            （项目UUID）
     * @param requestPage
     *            （分页信息） @返回结果：查询结果列表
     */
    IResponseDataNPage queryMatePrices(String prjUUID, IRequestPage requestPage);

}
