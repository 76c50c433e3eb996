package com.drametia.atom.service.inf;

import com.drametia.hyplat.model.IResponseDataNPage;

/**
 * permission, provide and type are bare ints, and row, lineNum and mEflag are Strings, so argument
 * order matters. createListingQuota and removeListingQuota take the same parameters to identify
 * one link.
 */
public interface IListingQuotaService {

    /**
     * 获取清单项定额，无需分页
     * 
     * @param prjUUID
     * @param listingCode
     * @param quotaCode
     * @param permission
     * @param provide
     * @param type
     * @return
     */
    IResponseDataNPage queryQuotaListing(String prjUUID, String listingCode, String quotaCode, int permission,
            int provide, int type);

    /**
     * 删除清单项定额关联
     * 
     * @param prjUUID
     * @param row
     * @param lineNum
     * @param mEflag
     * @param type
     */
    void removeListingQuota(String prjUUID, String row, String lineNum, String mEflag, int type);

    /**
     * 新建清单项定额关联
     * 
     * @param prjUUID
     * @param row
     * @param lineNum
     * @param mEflag
     * @param type
     */
    void createListingQuota(String prjUUID, String row, String lineNum, String mEflag, int type);

}
