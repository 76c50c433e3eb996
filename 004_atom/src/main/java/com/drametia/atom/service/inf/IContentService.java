package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;

import java.util.List;

/**
 * Both lookups are scoped to a project. queryContents is keyed by a standard quota code, and
 * queryGJContents by a GJ quota code. They return different model types.
 */
public interface IContentService {
    /**
     * @功能 获取该定额下主材
     * @param prjUUID 项目UUID
     * @param quotaCode 定额编码
     */
    List<ContentDataModel> queryContents(String prjUUID, String quotaCode);

    /**
     * @功能 获取该固结定额下主材表
     * @param prjUUID 项目UUID
     * @param contentCode 固结定额编码
     */
    List<GJContentDataModel> queryGJContents(String prjUUID, String contentCode);
}
