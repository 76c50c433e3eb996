/*
 * Maintenance and lookup of quota data. It covers chapters, quotas, work names, per-quota content
 * entries and adjustments. Most methods take orderCode first to choose the quota set they act on.
 * Paged searches return IResponseDataNPage sized by the request page, and the rest return models
 * or lists directly.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.adjust.model.AdjustDataModel;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.QAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

import java.util.List;

public interface IQuotaService {
    List<Chapter> queryChapters(final String orderCode, final String businessType);

    /**
     * Unlike most methods here, this one has no orderCode. The chapter code and business type pick
     * the quotas.
     */
    IResponseDataNPage queryList(String chapterCode, String businessType, IRequestPage requestPage);

    QuotaDataModel queryQuotaDetail(String orderCode, String quotaCode);

    /**
     * This takes only a specialty code, so the result is not limited to one order code.
     */
    List<QuotaDataModel> queryQuotasBySpecCode(String specCode);

    IResponseDataNPage quickQuery(String orderCode, String text, IRequestPage requestPage);

    /**
     * This searches the text across all fields. queryBySingleField takes the same search and
     * limits it to the column named by field.
     */
    IResponseDataNPage queryByAllField(String orderCode, String text, int type, IRequestPage requestPage);

    IResponseDataNPage queryBySingleField(final String orderCode, final String text, final String field, int type,
            IRequestPage requestPage);

    String getWorkName(String orderCode, final String quotaCode);

    List<StdAdjustDataModel> getAdjust(String orderCode, String quotaCode);

    List<AutoAdjustDataModel> getAutoAdjust(String orderCode, String quotaCode);

    /**
     * createQuota adds a new quota and saveQuota writes an existing one. checkQuotaCodeIsExit lets
     * a caller find out whether the code is taken before creating.
     */
    void createQuota(String orderCode, QuotaDataModel quotaDataModel);

    void saveQuota(String orderCode, QuotaDataModel quotaDataModel);

    void updateQuotaWorkContent(String orderCode, QuotaDataModel quotaDataModel, String strContent);

    boolean checkQuotaCodeIsExit(String orderCode, String quotaCode);

    void removeQuota(String orderCode, String quotaCode);

    IResponseDataNPage queryWorkName(String orderCode, String workName, IRequestPage requestPage);

    IResponseDataNPage quictQueryWorkName(String orderCode, String workName, IRequestPage requestPage);

    void removeWorkName(String orderCode, String workName);

    /**
     * Returns a generated code string for work_name under the order code.
     */
    String genSessionCodeForWokName(String orderCode, String work_name);

    void createWorkName(String orderCode, String workName, String workContents);

    void saveWorkName(String orderCode, String workName, String workContents);

    List<ContentDataModel> getQuotaContentList(String orderCode, String quotaCode);

    void saveQuotaContent(String orderCode, String quotaCode, ContentDataModel content);

    void deleteQuotaContent(String orderCode, String quotaCode, ContentDataModel content);

    void createQuotaContent(String orderCode, String quotaCode, ContentDataModel content);

    boolean isQuotaContentContain(String orderCode, String quotaCode, ContentDataModel content);

    /**
     * Unlike the other paged queries, this takes no IRequestPage. The filter, the query type and
     * the int scope decide the result.
     */
    IResponseDataNPage queryList4QuotaLocation(String orderCode, String filter, String queryType, int scope);

    /**
     * This overload of getAdjust takes many quota codes at once and returns all their standard
     * adjustments in one list.
     */
    List<StdAdjustDataModel> getAdjust(String orderCode, final List<String> quotaCodes);

    /**
     * Returns an int position for quotaCode within chapterCode.
     */
    int queryLocation(String orderCode, String chapterCode, String quotaCode);

    List<QuotaDataModel> queryQuotaByName(String orderCode, String name);

    void createAdjust(String orderCode, AdjustDataModel adjustDataModel);

    void saveAdjust(String orderCode, AdjustDataModel adjustDataModel);

    /**
     * The Q-adjustments have create and delete methods but no save or query, unlike the
     * AdjustDataModel set.
     */
    void createQAdjust(String orderCode, QAdjustDataModel qAdjustDataModel);

    List<AdjustDataModel> queryAdjusts(String orderCode, String quotaCode);

    void deleteAdjust(String orderCode, AdjustDataModel adjustDataModel);

    void deleteQAdjust(String orderCode, QAdjustDataModel qAdjustDataModel);

    /**
     * Returns the quotas whose codes lie from beginQuota to endQuota.
     */
    List<QuotaDataModel> queryQuotasBetween(String orderCode, String beginQuota, String endQuota);

    boolean hasStdAdjust(String orderCode, String quotaCode);

    /**
     * getAllQuotaHasAdj lists every code with adjustments. getHasAdjQuotaCodes checks only the
     * codes passed in.
     */
    List<String> getAllQuotaHasAdj(String orderCode);

    boolean hasStdAdjustByName(String orderCode, String name);

    List<String> getHasAdjQuotaCodes(String orderCode, final List<String> quotaCodes);

    Chapter queryChapter(String orderCode, String pareaStrParentCode);

    /**
     * Adds a chapter named tempName under innerCode, placed below parentInnerCode.
     */
    void createChapter(String orderCode, String innerCode, String tempName, String parentInnerCode);
}
