/*
 * Contract for a project's PPJ records. It offers paged queries by chapter, by property, or by
 * property within a chapter, each sized by the given IRequestPage. It also returns a whole
 * ReportPPJ for a project, a supplier looked up by code within a project, and a database code for
 * a business type.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.ReportPPJ;
import com.drametia.atom.transfer.listing.model.Supplier;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

public interface IPPJInfoService {
    public String getPPJMateDBCode(String businessType);

    public IResponseDataNPage queryPPJInfosByChapter(String projectId, String chapterCode,
            IRequestPage requestPage);

    public IResponseDataNPage queryPPJInfosByProp(String projectId, String propCode,
            IRequestPage requestPage);

    public IResponseDataNPage queryPPJInfosByPropUnderChapter(String projectId, String chapterCode, String propCode,
            IRequestPage requestPage);

    public ReportPPJ queryPPJInfos(String projectId);

    public Supplier getSupplierInfo(String supplierCode, String projectId);
}
