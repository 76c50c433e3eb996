package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.gjmb.model.GJMBListingModel;
import com.drametia.atom.transfer.gjmb.model.GJMBModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaGSModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaModel;

import java.util.List;

/**
 * getGJMBModels and getGJMBGSModels restrict their results to the given list of GJ codes.
 * getGJMBListingModels takes no argument at all.
 */
public interface IGJMBService {
    /**
     * @功能 获取该固结定额下的相关固结定额信息
     * @param quotaCode 标准定额编码
     * @param gjCode 固结定额编码
     * @return
     */
    GJMBQuotaGSModel getGJMBQuotaGSModel(String quotaCode, String gjCode);
    
    /**
     * @功能 获取该范围内的固结定额模板
     * @param gjCodes 
     * @return
     */
    List<GJMBModel> getGJMBModels(List<String> gjCodes);
    
    /**
     * @功能 获取该范围内的固结定额关联的定额
     * @param gjCodes 固结定额编码范围
     * @param quotaCode 标准定额编码
     * @return
     */
    List<GJMBQuotaModel> getGJMBGSModels(List<String> gjCodes, String quotaCode);
    
    /**
     * @功能 获取该清单下的标准清单信息
     * @param listingCode 清单编码
     * @return
     */
    GJMBListingModel getGJMBListingModel(String listingCode);
    
    /**
     * @功能 获取编码规则范围内的清单模板
     * @return
     */
    List<GJMBListingModel> getGJMBListingModels();
}
