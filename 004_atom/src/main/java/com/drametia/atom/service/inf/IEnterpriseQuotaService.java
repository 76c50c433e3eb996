package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseContentDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

import java.util.List;

/**
 * getAdjusts returns a list whose element type is the clzz argument. getContents and getMaterials
 * take only the project UUID, unlike getQuotas, which also takes a listing code. fieldType is a
 * bare int shared by convention.
 */
public interface IEnterpriseQuotaService {

    /**
     * @功能 获取该项目下对应定额默认的定额库
     * @param prjUUID 项目UUID
     * @return 定额库名称
     */
    String getQuotaDBAccessID(String prjUUID);

    /**
     * @功能 获取第一级定额目录
     * @param prjUUID 项目UUID
     * @param quotaCode 定额编码
     * @return 集合
     */
    List<Chapter> queryChapters(String prjUUID, String quotaCode);

    /**
     * @功能 获取关联定额
     * @param prjUUID 项目UUID
     * @param quotaCode 定额编码
     * @param requestPage 分页控制信息
     * @return
     */
    IResponseDataNPage queryList(String prjUUID, String quotaCode,
            IRequestPage requestPage);

    /**
     * @功能 快速查询
     * @param prjUUID 项目UUID
     * @param codeWord 检索词
     * @param requestPage 分页控制信息
     * @return
     */
    IResponseDataNPage quickQuery(String prjUUID, String codeWord,
            IRequestPage requestPage);

    /**
     * @功能 所有字段查询定位
     * @param prjUUID 项目UUID
     * @param codeWord 检索词
     * @param fieldType 查询的范围类别
     * @param requestPage 分页控制信息
     * @return
     */
    IResponseDataNPage queryByAllField(String prjUUID, String codeWord,
            int fieldType, IRequestPage requestPage);

    /**
     * @功能 单字段定位查询
     * @param prjUUID 项目UUID
     * @param codeWord 检索词
     * @param fieldName 字段名称
     * @param fieldType 字段所在范围
     * @param requestPage 分页参数
     * @return
     */
    IResponseDataNPage queryBySingleField(String prjUUID, String codeWord,
            String fieldName, int fieldType, IRequestPage requestPage);

    /**
     * @功能 根据定额编码查询所在页码
     * @param prjUUID 项目UUID
     * @param quotaCode 定额编码
     * @param codeWord 检索词
     * @return 该定额所在页码数
     */
    int queryLocation(String prjUUID, String quotaCode, String codeWord);

    /**
     * @功能 获取固定定额关联的标准定额
     * @param prjUUID 项目UUID
     * @param listingCode 清单编码
     * @return
     */
    List<EnterpriseQuotaDataModel> getQuotas(String prjUUID, String listingCode);

    /**
     * @功能 获取固定定额关联的主材
     * @param prjUUID 项目UUID
     * @return
     */
    List<EnterpriseContentDataModel> getContents(String prjUUID);

    /**
     * @功能 获取固定定额关联的调增
     * @param prjUUID 项目UUID
     * @param listingCode 清单编码
     * @param clzz 结果类型
     * @return
     */
    <T> List<T> getAdjusts(String prjUUID, String listingCode, Class<T> clzz);

    /**
     * @功能 获取固定定额关联的辅材
     * @param prjUUID 项目UUID
     * @return
     */
    List<MaterialDataModel> getMaterials(String prjUUID);

    /**
     * @功能 获取固定定额的编码的工作类
     * @param prjUUID
     * @param quotaCode
     * @return
     */
    String getWorkName(String prjUUID, String quotaCode);
}
