package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.FalleffectReplaceModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.atom.transfer.listing.model.SectionReplaceModel;

import java.util.List;

/**
 * Quota replacement rules. Most methods take a project id. Replacement models are read for one
 * quota code, for deprecated quotas, and as falleffect or section replacements, and most of these
 * lookups take an isReverse flag. Models can be saved per project, and a scheme description is
 * read or saved by qtoMapKey. close releases one project and closeAllConnect releases every one.
 */
public interface IQuotaReplaceService {
    String getSchemeDesc(String qtoMapKey, boolean withName);

    List<QuotaReplaceModel> findReplaceModel(String project, String qtoMapKey, String quotaCode, boolean isReverse);

    List<QuotaReplaceModel> findDeprecatedlQuotaReplaceModel(String project, String qtoMapKey);

    List<FalleffectReplaceModel> findFalleffectReplaceModel(String project, boolean isReverse);

    List<SectionReplaceModel> findSectionReplaceModel(String project, boolean isReverse);

    boolean saveQuotaReplaceModels(String project, List<QuotaReplaceModel> replaceModels);

    boolean saveDesc(String qtoMapKey, String desc);

    void closeAllConnect();

    void close(String projectId);
}
