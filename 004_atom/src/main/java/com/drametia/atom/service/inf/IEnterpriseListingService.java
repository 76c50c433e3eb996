package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

import java.util.List;

/**
 * Every query is scoped by project UUID. fieldType is a bare int with no named constants here, so
 * callers and implementations must agree on its values. queryLocation returns a page number, not a
 * row index.
 */
public interface IEnterpriseListingService {

    /**
     * @功能 获取该项目下对应清单默认的清单库
     * @param prjUUID
     *            项目UUID
     * @return
     */
    String getListingDBAccessID(String prjUUID);

    /**
     * @功能 获取第一级清单目录
     * @param prjUUID
     *            项目UUID
     * @param listingCode
     *            清单编码
     * @return
     */
    List<Chapter> queryChapters(String prjUUID, String listingCode);

    /**
     * @功能 根据清单编码获取树下的所有清单项
     * @param prjUUID
     *            项目UUID
     * @param chapterCode
     *            父章的编码
     * @return 树下所有清单编码
     */
    Chapter getChapterByCode(String prjUUID, String chapterCode);

    /**
     * @功能 根据清单编码获取清单项
     * @param prjUUID
     *            项目UUID
     * @param listingCode
     *            清单编码
     * @param requestPage
     * @return
     */
    IResponseDataNPage queryList(String prjUUID, String listingCode,
            IRequestPage requestPage);

    /**
     * @功能 快速查询
     * @param prjUUID
     *            项目UUID
     * @param codeWord
     *            检索词
     * @param requestPage
     * @return
     */
    IResponseDataNPage quickQuery(String prjUUID, String codeWord,
            IRequestPage requestPage);

    /**
     * @功能 根据清单项字段查询全文检索
     * @param prjUUID
     *            项目UUID
     * @param codeWord
     *            检索词
     * @param fieldType
     *            指定字段的类别
     * @param requestPage
     * @return
     */
    IResponseDataNPage queryByAllField(String prjUUID, String codeWord,
            int fieldType, IRequestPage requestPage);

    /**
     * @功能 根据指定的源列字段及字段类型查询
     * @param prjUUID
     *            项目UUID
     * @param codeWord
     *            检索词
     * @param fieldName
     *            指定字段
     * @param fieldType
     *            指定字段的类别
     * @param requestPage
     * @return
     */
    IResponseDataNPage queryBySingleField(String prjUUID, String codeWord,
            String fieldName, int fieldType, IRequestPage requestPage);

    /**
     * @功能 根据清单编码查询所在页码
     * @param prjUUID
     *            项目UUID
     * @param listingCode
     *            清单编码
     * @param codeWord
     *            检索词
     * @return 所在页码
     */
    int queryLocation(String prjUUID, String listingCode, String codeWord);

    /**
     * @功能 根据清单项编码获取清单项内容
     * @param prjUUID
     * @param listingCode
     * @return
     */
    EnterpriseListingDataModel queryListingDetail(String prjUUID,
            String listingCode);
}
