package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.CloudContentModel;

import java.util.List;

/**
 * Both the project UUID and the cloud quota code are needed. The result is a list of cloud content
 * rows for that pair.
 */
public interface ICloudService {
    /**
     * @功能 获取该云定额下主材总表
     * @param prjUUID 项目UUID
     * @param cloudQuotaCode 云定额编码
     */
    List<CloudContentModel> queryContentByCloudQuota(String prjUUID,String cloudQuotaCode);
}
